/*
 * Mirrors layout resource IDs from app.R.layout into named int constants, each field taking the R
 * field of the same name. Code that reads these fields rather than app.R fails to compile here as
 * soon as a layout is renamed or removed from the resources. If an R field is a compile-time
 * constant, the copy here is one too and is inlined into callers; otherwise it is read when this
 * class is initialized.
 */
package app.resources2;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class LayoutIds {

    /**
     * Each field name matches its R field exactly, so a new layout is added with one more line in
     * this same form.
     */
    public static final int briroto_container                              = app.R.layout.briroto_container;
    public static final int briroto_button                                 = app.R.layout.briroto_button;
    public static final int briroto_time_picker_fragment                   = app.R.layout.briroto_time_picker_fragment;
    public static final int notification_action                            = app.R.layout.notification_action;
    public static final int notification_action_tombstone                  = app.R.layout.notification_action_tombstone;
    public static final int notification_media_action                      = app.R.layout.notification_media_action;
    public static final int notification_media_cancel_action               = app.R.layout.notification_media_cancel_action;
    /**
     * The notification_template_ names are kept as R spells them, down to the narrow and custom
     * variants, and each maps to its own R field.
     */
    public static final int notification_template_big_media                = app.R.layout.notification_template_big_media;
    public static final int notification_template_big_media_custom         = app.R.layout.notification_template_big_media_custom;
    public static final int notification_template_big_media_narrow         = app.R.layout.notification_template_big_media_narrow;
    public static final int notification_template_big_media_narrow_custom  = app.R.layout.notification_template_big_media_narrow_custom;
    public static final int notification_template_custom_big               = app.R.layout.notification_template_custom_big;
    public static final int notification_template_icon_group               = app.R.layout.notification_template_icon_group;
    public static final int notification_template_lines_media              = app.R.layout.notification_template_lines_media;
    public static final int notification_template_media                    = app.R.layout.notification_template_media;
    public static final int notification_template_media_custom             = app.R.layout.notification_template_media_custom;
    public static final int notification_template_part_chronometer         = app.R.layout.notification_template_part_chronometer;
    public static final int notification_template_part_time                = app.R.layout.notification_template_part_time;

}
