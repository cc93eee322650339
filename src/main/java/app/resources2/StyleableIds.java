package app.resources2;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class StyleableIds {

    /**
     * The attribute set GTimerView passes to obtainStyledAttributes, and each attribute's index
     * in it. aapt orders the set by attribute id, so read values by these indexes only.
     */
    public static final int[] BrirotoTimer                             = app.R.styleable.BrirotoTimer;
    public static final int BrirotoTimer_android_includeFontPadding    = app.R.styleable.BrirotoTimer_android_includeFontPadding;
    public static final int BrirotoTimer_android_maxHeight             = app.R.styleable.BrirotoTimer_android_maxHeight;
    public static final int BrirotoTimer_android_maxWidth              = app.R.styleable.BrirotoTimer_android_maxWidth;

}
