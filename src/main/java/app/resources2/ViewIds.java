/*
 * Mirrors view ID resources from app.R.id into int constants with the same names, grouped by blank
 * lines. Code can find views or compare IDs against these fields; each value equals the matching R
 * field, so a view ID removed from the resources breaks compilation here.
 */
package app.resources2;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class ViewIds {

    /**
     * This group holds short names such as top, left, start and end; they are resource IDs, not
     * positions or gravity flags, so their numeric values carry no layout meaning.
     */
    public static final int top          = app.R.id.top;
    public static final int left         = app.R.id.left;
    public static final int end          = app.R.id.end;
    public static final int start        = app.R.id.start;
    public static final int right        = app.R.id.right;
    public static final int none         = app.R.id.none;
    public static final int normal       = app.R.id.normal;
    public static final int bottom       = app.R.id.bottom;

    /**
     * The second group holds IDs with briroto_ names and a few shared ones such as icon and text;
     * a lookup by one of them finds a view only when a layout in use declares that same ID.
     */
    public static final int icon                        = app.R.id.icon;
    public static final int text                        = app.R.id.text;
    public static final int briroto_text_expires        = app.R.id.briroto_text_expires;
    public static final int right_icon                  = app.R.id.right_icon;
    public static final int briroto_timer               = app.R.id.briroto_timer;
    public static final int briroto_button_confirm      = app.R.id.briroto_button_confirm;
    public static final int inner_briroto_button        = app.R.id.inner_briroto_button;
    public static final int briroto_cet_edit            = app.R.id.briroto_cet_edit;

    /**
     * The last group follows the names R gives, including text2, line1, line3 and action0, whose
     * digits are part of those names.
     */
    public static final int tag_transition_group                    = app.R.id.tag_transition_group;
    public static final int time                                    = app.R.id.time;
    public static final int icon_group                              = app.R.id.icon_group;
    public static final int info                                    = app.R.id.info;
    public static final int text2                                   = app.R.id.text2;
    public static final int title                                   = app.R.id.title;
    public static final int notification_background                 = app.R.id.notification_background;
    public static final int notification_main_column                = app.R.id.notification_main_column;
    public static final int notification_main_column_container      = app.R.id.notification_main_column_container;
    public static final int right_side                              = app.R.id.right_side;
    public static final int end_padder                              = app.R.id.end_padder;
    public static final int chronometer                             = app.R.id.chronometer;
    public static final int forever                                 = app.R.id.forever;
    public static final int cancel_action                           = app.R.id.cancel_action;
    public static final int actions                                 = app.R.id.actions;
    public static final int status_bar_latest_event_content         = app.R.id.status_bar_latest_event_content;
    public static final int action_container                        = app.R.id.action_container;
    public static final int action_divider                          = app.R.id.action_divider;
    public static final int action_image                            = app.R.id.action_image;
    public static final int action_text                             = app.R.id.action_text;
    public static final int action0                                 = app.R.id.action0;
    public static final int media_actions                           = app.R.id.media_actions;
    public static final int line1                                   = app.R.id.line1;
    public static final int line3                                   = app.R.id.line3;
    /**
     * Here async and blocking, like italic below, are plain ID names taken from R; each field only
     * carries the ID, and nothing in this class attaches behavior to it.
     */
    public static final int async                                   = app.R.id.async;
    public static final int blocking                                = app.R.id.blocking;
    public static final int layout_root                             = app.R.id.layout_root;
    public static final int italic                                  = app.R.id.italic;

}
