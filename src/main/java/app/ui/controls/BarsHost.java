package app.ui.controls;

/**
 * A screen whose tool bars the activity shows and hides.
 */
public interface BarsHost {
	void showBars(boolean show);
}
