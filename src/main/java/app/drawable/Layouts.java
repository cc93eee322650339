package app.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class Layouts {

    /**
     * Layout ids for inflating (R.layout), not view ids.
     */
    public static final int accessview                   = com.welriria.R.layout.accessview;
    public static final int activity_icon                = com.welriria.R.layout.activity_icon;
    public static final int activity_icon_row            = com.welriria.R.layout.activity_icon_row;
    public static final int activity_message             = com.welriria.R.layout.activity_message;
    public static final int button_icon                  = com.welriria.R.layout.button_icon;
    public static final int button_store                 = com.welriria.R.layout.button_store;
    public static final int callout                      = com.welriria.R.layout.callout;
    public static final int callout_leftarrow            = com.welriria.R.layout.callout_leftarrow;
    public static final int callout_rightarrow           = com.welriria.R.layout.callout_rightarrow;
    public static final int dialog_gridview              = com.welriria.R.layout.dialog_gridview;
    public static final int dialog_listview              = com.welriria.R.layout.dialog_listview;
    public static final int fragview_image               = com.welriria.R.layout.fragview_image;
    public static final int fragview_map                 = com.welriria.R.layout.fragview_map;
    public static final int fragview_recycle             = com.welriria.R.layout.fragview_recycle;
    public static final int fragview_spinner             = com.welriria.R.layout.fragview_spinner;
    public static final int glympsegroupnameview         = com.welriria.R.layout.glympsegroupnameview;
    public static final int listfooter_sectioned         = com.welriria.R.layout.listfooter_sectioned;
    public static final int listfooter_sectioned_grouped = com.welriria.R.layout.listfooter_sectioned_grouped;
    public static final int listheader_empty             = com.welriria.R.layout.listheader_empty;
    public static final int listheader_sectioned         = com.welriria.R.layout.listheader_sectioned;
    public static final int listheader_sectioned_grouped = com.welriria.R.layout.listheader_sectioned_grouped;
    public static final int listheader_table             = com.welriria.R.layout.listheader_table;
    public static final int listrow_checkbox_detail      = com.welriria.R.layout.listrow_checkbox_detail;
    public static final int listrow_conditions_2_title   = com.welriria.R.layout.listrow_conditions_2_title;
    public static final int listrow_conditions_3_title   = com.welriria.R.layout.listrow_conditions_3_title;
    public static final int listrow_conditions_forecast  = com.welriria.R.layout.listrow_conditions_forecast;
    public static final int listrow_conditions_lifts     = com.welriria.R.layout.listrow_conditions_lifts;
    public static final int listrow_conditions_text      = com.welriria.R.layout.listrow_conditions_text;
    public static final int listrow_default_detail       = com.welriria.R.layout.listrow_default_detail;
    public static final int listrow_default_image        = com.welriria.R.layout.listrow_default_image;
    public static final int listrow_default_simple       = com.welriria.R.layout.listrow_default_simple;
    public static final int listrow_default_subtitle     = com.welriria.R.layout.listrow_default_subtitle;
    public static final int listrow_rundetailcheck       = com.welriria.R.layout.listrow_rundetailcheck;
    public static final int listrow_switch               = com.welriria.R.layout.listrow_switch;
    public static final int listrow_trail_detail_right   = com.welriria.R.layout.listrow_trail_detail_right;
    public static final int listrow_triplecell_title     = com.welriria.R.layout.listrow_triplecell_title;
    public static final int listrow_webtext              = com.welriria.R.layout.listrow_webtext;
    public static final int popupwebview                 = com.welriria.R.layout.popupwebview;

}
