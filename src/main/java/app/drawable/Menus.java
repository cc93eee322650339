package app.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class Menus {

    /**
     * Menu resource ids (R.menu) for MenuInflater.inflate.
     */
    public static final int cam_switch            = com.welriria.R.menu.cam_switch;
    public static final int emergency_main        = com.welriria.R.menu.emergency_main;
    public static final int generalrefresh_main   = com.welriria.R.menu.generalrefresh_main;
    public static final int mainmenu              = com.welriria.R.menu.mainmenu;
    public static final int trailmap_main         = com.welriria.R.menu.trailmap_main;
    public static final int trailmap_main_context = com.welriria.R.menu.trailmap_main_context;
    public static final int trailmap_track        = com.welriria.R.menu.trailmap_track;

}
