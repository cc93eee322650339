/*
 * Mirrors string resource IDs from app.R.string into int constants of the same names; each holds
 * an ID to pass to a resource lookup, not the text itself.
 */
package app.resources2;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class StringIds {

    public static final int briroto_time_picker_button             = app.R.string.briroto_time_picker_button;
    public static final int briroto_timer_slide_to_set             = app.R.string.briroto_timer_slide_to_set;
    public static final int briroto_time_picker_expires_at         = app.R.string.briroto_time_picker_expires_at;
    public static final int briroto_time_picker_no_expire_time     = app.R.string.briroto_time_picker_no_expire_time;
    public static final int briroto_timer_check_in                 = app.R.string.briroto_timer_check_in;
    public static final int briroto_timer_expire_now               = app.R.string.briroto_timer_expire_now;
    /**
     * Singular and plural forms, such as hour and hours, are separate IDs here, so choosing
     * between them is up to the caller.
     */
    public static final int briroto_timer_hour                     = app.R.string.briroto_timer_hour;
    public static final int briroto_timer_hours                    = app.R.string.briroto_timer_hours;
    public static final int briroto_timer_minute                   = app.R.string.briroto_timer_minute;
    public static final int briroto_timer_minutes                  = app.R.string.briroto_timer_minutes;
    public static final int status_bar_notification_info_overflow  = app.R.string.status_bar_notification_info_overflow;

}
