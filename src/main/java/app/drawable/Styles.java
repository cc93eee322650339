package app.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class Styles {

    /**
     * Style and theme ids (R.style): ActionBarLight is the app theme, PopupDialog an alert dialog theme.
     */
    public static final int ActionBarLight = com.welriria.R.style.ActionBarLight;
    public static final int PopupDialog    = com.welriria.R.style.PopupDialog;

}
