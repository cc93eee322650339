package app.common.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class RawIds {

    /**
     * Raw resource ids (R.raw) for Resources.openRawResource: the style texts and the sample track.
     */
    public static final int path    = com.welriria.R.raw.path;
    public static final int rtmain  = com.welriria.R.raw.rtmain;
    public static final int webcell = com.welriria.R.raw.webcell;

}
