/*
 * Mirrors style resource IDs from app.R.style into int constants, one per R field with the
 * identical name. Android resource tooling writes a dot in a style name as an underscore in R, so
 * names such as Theme_BrirotoBase or BrirotoButton_BigOrange may stand for dotted style names, and
 * a field here must follow the R spelling. A style removed from the resources makes this class
 * fail to compile. Whether these constants are inlined into callers depends on whether the R
 * fields are themselves constants.
 */
package app.resources2;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class StyleIds {

    /**
     * The two Animations_ styles share a prefix with the Animations field at the end of the class,
     * yet each is its own R entry with its own ID.
     */
    public static final int Animations_GrowFromBottom                = app.R.style.Animations_GrowFromBottom;
    public static final int Animations_GrowFromTop                   = app.R.style.Animations_GrowFromTop;
    public static final int Theme_Briroto_Dialog                      = app.R.style.Theme_Briroto_Dialog;
    public static final int BrirotoPhoto                             = app.R.style.BrirotoPhoto;
    public static final int TextAppearance_BrirotoHolo_Widget_ActionBar_Menu = app.R.style.TextAppearance_BrirotoHolo_Widget_ActionBar_Menu;
    public static final int Widget_Briroto_ActionBar                 = app.R.style.Widget_Briroto_ActionBar;
    public static final int BrirotoAnimation                         = app.R.style.BrirotoAnimation;
    public static final int BrirotoTimer                             = app.R.style.BrirotoTimer;
    public static final int BrirotoCheckBox                          = app.R.style.BrirotoCheckBox;
    public static final int BrirotoButton                            = app.R.style.BrirotoButton;
    /**
     * Button variants such as BrirotoButton_BigOrange and BrirotoButton_Orange are listed apart
     * rather than side by side; order here has no effect, since each field is set from its own R
     * field alone.
     */
    public static final int BrirotoButton_BigOrange                  = app.R.style.BrirotoButton_BigOrange;
    public static final int BrirotoButton_BigBlue                    = app.R.style.BrirotoButton_BigBlue;
    public static final int BrirotoTextView_DialogTitle              = app.R.style.BrirotoTextView_DialogTitle;
    public static final int BrirotoButton_Orange                     = app.R.style.BrirotoButton_Orange;
    public static final int BrirotoButton_Blue                       = app.R.style.BrirotoButton_Blue;
    public static final int BrirotoClearableEditText                 = app.R.style.BrirotoClearableEditText;
    public static final int BrirotoScrollView                        = app.R.style.BrirotoScrollView;
    public static final int BrirotoBusyImage                         = app.R.style.BrirotoBusyImage;
    public static final int BrirotoEditText                          = app.R.style.BrirotoEditText;
    public static final int BrirotoImageButton                       = app.R.style.BrirotoImageButton;
    public static final int BrirotoItemTextAppearance                = app.R.style.BrirotoItemTextAppearance;
    public static final int BrirotoListView                          = app.R.style.BrirotoListView;
    public static final int BrirotoTextView                          = app.R.style.BrirotoTextView;
    public static final int BrirotoToggleButton                      = app.R.style.BrirotoToggleButton;
    public static final int BrirotoWhiteTextView                     = app.R.style.BrirotoWhiteTextView;
    public static final int BrirotoWindowTitle                       = app.R.style.BrirotoWindowTitle;
    public static final int BrirotoWindowTitleBackground             = app.R.style.BrirotoWindowTitleBackground;
    /**
     * The numeric suffixes on Theme_Briroto11, Theme_Briroto14 and Theme_Briroto4 are part of the
     * resource names and are kept as they stand.
     */
    public static final int Theme_Briroto                             = app.R.style.Theme_Briroto;
    /**
     * Theme_Briroto and Theme_BrirotoBase hold separate IDs, so code meant for one of them must
     * not use the other.
     */
    public static final int Theme_BrirotoBase                        = app.R.style.Theme_BrirotoBase;
    public static final int Theme_Briroto11                           = app.R.style.Theme_Briroto11;
    public static final int Theme_Briroto14                           = app.R.style.Theme_Briroto14;
    public static final int Theme_Briroto4                            = app.R.style.Theme_Briroto4;
    /**
     * From here the fields take R names with Compat and Support parts as they stand; each is still
     * a plain copy of one R field.
     */
    public static final int Widget_Compat_NotificationActionContainer = app.R.style.Widget_Compat_NotificationActionContainer;
    public static final int Widget_Compat_NotificationActionText      = app.R.style.Widget_Compat_NotificationActionText;
    public static final int TextAppearance_Compat_Notification        = app.R.style.TextAppearance_Compat_Notification;
    public static final int TextAppearance_Compat_Notification_Info  = app.R.style.TextAppearance_Compat_Notification_Info;
    public static final int TextAppearance_Compat_Notification_Info_Media = app.R.style.TextAppearance_Compat_Notification_Info_Media;
    public static final int TextAppearance_Compat_Notification_Line2 = app.R.style.TextAppearance_Compat_Notification_Line2;
    public static final int TextAppearance_Compat_Notification_Line2_Media = app.R.style.TextAppearance_Compat_Notification_Line2_Media;
    public static final int TextAppearance_Compat_Notification_Media = app.R.style.TextAppearance_Compat_Notification_Media;
    public static final int TextAppearance_Compat_Notification_Time  = app.R.style.TextAppearance_Compat_Notification_Time;
    public static final int TextAppearance_Compat_Notification_Time_Media = app.R.style.TextAppearance_Compat_Notification_Time_Media;
    public static final int TextAppearance_Compat_Notification_Title = app.R.style.TextAppearance_Compat_Notification_Title;
    public static final int TextAppearance_Compat_Notification_Title_Media = app.R.style.TextAppearance_Compat_Notification_Title_Media;
    public static final int Widget_Support_CoordinatorLayout         = app.R.style.Widget_Support_CoordinatorLayout;
    /**
     * Animations sits last although the Animations_ fields sit at the top; position has no effect,
     * so a new style can go anywhere in the class.
     */
    public static final int Animations                               = app.R.style.Animations;


}
