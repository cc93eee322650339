package app.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class Ids {

    /**
     * View ids and menu item ids (R.id). Look views up with findViewById and compare menu items by getItemId.
     */
    public static final int about_contact       = com.welriria.R.id.about_contact;
    public static final int about_name          = com.welriria.R.id.about_name;
    public static final int about_recommend     = com.welriria.R.id.about_recommend;
    public static final int about_review        = com.welriria.R.id.about_review;
    public static final int about_version       = com.welriria.R.id.about_version;
    public static final int about_web           = com.welriria.R.id.about_web;
    public static final int b1                  = com.welriria.R.id.b1;
    public static final int b2                  = com.welriria.R.id.b2;
    public static final int b3                  = com.welriria.R.id.b3;
    public static final int b4                  = com.welriria.R.id.b4;
    public static final int bottomPanel         = com.welriria.R.id.bottomPanel;
    public static final int cellImage           = com.welriria.R.id.cellImage;
    public static final int cellImageAccessory  = com.welriria.R.id.cellImageAccessory;
    public static final int checkBox            = com.welriria.R.id.checkBox;
    public static final int checkButton         = com.welriria.R.id.checkButton;
    public static final int conditionsImage     = com.welriria.R.id.conditionsImage;
    public static final int dayText             = com.welriria.R.id.dayText;
    public static final int forecastIcon        = com.welriria.R.id.forecastIcon;
    public static final int fragmentContainer   = com.welriria.R.id.fragmentContainer;
    public static final int fs_text1            = com.welriria.R.id.fs_text1;
    public static final int fs_text2            = com.welriria.R.id.fs_text2;
    public static final int gridView            = com.welriria.R.id.gridView;
    public static final int groupName           = com.welriria.R.id.groupName;
    public static final int headerImage         = com.welriria.R.id.headerImage;
    public static final int headerText          = com.welriria.R.id.headerText;
    public static final int help_code           = com.welriria.R.id.help_code;
    public static final int help_gps            = com.welriria.R.id.help_gps;
    public static final int help_guide          = com.welriria.R.id.help_guide;
    public static final int help_privacy        = com.welriria.R.id.help_privacy;
    public static final int homeBackground      = com.welriria.R.id.homeBackground;
    public static final int iconBackground      = com.welriria.R.id.iconBackground;
    public static final int iconView            = com.welriria.R.id.iconView;
    public static final int image_video         = com.welriria.R.id.image_video;
    public static final int imageView           = com.welriria.R.id.imageView;
    public static final int listView            = com.welriria.R.id.listView;
    public static final int logo                = com.welriria.R.id.logo;
    public static final int map_replay          = com.welriria.R.id.map_replay;
    public static final int map_showClosed      = com.welriria.R.id.map_showClosed;
    public static final int map_showGroomed     = com.welriria.R.id.map_showGroomed;
    public static final int mapView             = com.welriria.R.id.mapView;
    public static final int maxText             = com.welriria.R.id.maxText;
    public static final int maxValueText        = com.welriria.R.id.maxValueText;
    public static final int menu_briroto        = com.welriria.R.id.menu_briroto;
    public static final int menu_camswitch      = com.welriria.R.id.menu_camswitch;
    public static final int menu_emergency      = com.welriria.R.id.menu_emergency;
    public static final int menu_generalrefresh = com.welriria.R.id.menu_generalrefresh;
    public static final int menu_help           = com.welriria.R.id.menu_help;
    public static final int menu_info           = com.welriria.R.id.menu_info;
    public static final int menu_locateMe       = com.welriria.R.id.menu_locateMe;
    public static final int menu_preferences    = com.welriria.R.id.menu_preferences;
    public static final int menu_share          = com.welriria.R.id.menu_share;
    public static final int menu_trackMe        = com.welriria.R.id.menu_trackMe;
    public static final int message             = com.welriria.R.id.message;
    public static final int minText             = com.welriria.R.id.minText;
    public static final int minValueText        = com.welriria.R.id.minValueText;
    public static final int name                = com.welriria.R.id.name;
    public static final int overlayContainer    = com.welriria.R.id.overlayContainer;
    public static final int p1                  = com.welriria.R.id.p1;
    public static final int p2                  = com.welriria.R.id.p2;
    public static final int p3                  = com.welriria.R.id.p3;
    public static final int p4                  = com.welriria.R.id.p4;
    public static final int panelView           = com.welriria.R.id.panelView;
    public static final int pointerImage        = com.welriria.R.id.pointerImage;
    public static final int recycle             = com.welriria.R.id.recycle;
    public static final int row1Text            = com.welriria.R.id.row1Text;
    public static final int spinnerContainer    = com.welriria.R.id.spinnerContainer;
    public static final int spinnerMessage      = com.welriria.R.id.spinnerMessage;
    public static final int summaryText         = com.welriria.R.id.summaryText;
    public static final int switchButton        = com.welriria.R.id.switchButton;
    public static final int switchText          = com.welriria.R.id.switchText;
    public static final int tableBackground     = com.welriria.R.id.tableBackground;
    public static final int textDetail          = com.welriria.R.id.textDetail;
    public static final int textLabel           = com.welriria.R.id.textLabel;
    public static final int title               = com.welriria.R.id.title;
    public static final int toolbar             = com.welriria.R.id.toolbar;
    public static final int v1                  = com.welriria.R.id.v1;
    public static final int v1_c_l              = com.welriria.R.id.v1_c_l;
    public static final int v2                  = com.welriria.R.id.v2;
    public static final int v2_c_l              = com.welriria.R.id.v2_c_l;
    public static final int v3                  = com.welriria.R.id.v3;
    public static final int v4                  = com.welriria.R.id.v4;
    public static final int webText             = com.welriria.R.id.webText;
    public static final int webView             = com.welriria.R.id.webView;

}
