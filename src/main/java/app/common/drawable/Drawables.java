package app.common.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class Drawables {

    /**
     * Animation ids (R.anim) for AnimationUtils.loadAnimation.
     */
    public static final int fade_in  = com.welriria.R.anim.fade_in;
    public static final int fade_out = com.welriria.R.anim.fade_out;

}
