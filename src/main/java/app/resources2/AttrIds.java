/*
 * Holds int constants, one per attribute resource id, with no methods, declared in ascending order
 * of value. Each is a compile-time constant, so any class that reads one has the number built into
 * it and sees a changed value only after that class is rebuilt.
 */
package app.resources2;

/**
 *  Attribute resource ids.
 */
public final class AttrIds
{
    public static final int coordinatorLayoutStyle = 2130968749;
    public static final int font = 2130968823;
    public static final int fontProviderAuthority = 2130968825;
    public static final int fontProviderCerts = 2130968826;
    public static final int fontProviderFetchStrategy = 2130968827;
    public static final int fontProviderFetchTimeout = 2130968828;
    public static final int fontProviderPackage = 2130968829;
    public static final int fontProviderQuery = 2130968830;
    public static final int fontStyle = 2130968831;
    public static final int fontWeight = 2130968833;
    /**
     * The nine briroto ids run without gaps from 2130968837 to 2130968845, which places them after
     * fontWeight by value even though they would sort first by name.
     */
    public static final int brirotoBusyImageStyle = 2130968837;
    public static final int brirotoButtonStyle = 2130968838;
    public static final int brirotoCheckBoxStyle = 2130968839;
    public static final int brirotoClearableEditTextStyle = 2130968840;
    public static final int brirotoEditTextStyle = 2130968841;
    public static final int brirotoPhotoStyle = 2130968842;
    public static final int brirotoTextViewStyle = 2130968843;
    public static final int brirotoTimerStyle = 2130968844;
    public static final int brirotoToggleButtonStyle = 2130968845;
    public static final int keylines = 2130968894;
    public static final int layout_anchor = 2130968899;
    public static final int layout_anchorGravity = 2130968900;
    public static final int layout_behavior = 2130968901;
    public static final int layout_dodgeInsetEdges = 2130968945;
    public static final int layout_insetEdge = 2130968954;
    public static final int layout_keyline = 2130968955;
    public static final int statusBarBackground = 2130969090;
}
