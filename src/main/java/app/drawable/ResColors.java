package app.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class ResColors {

    /**
     * Colour resource ids (R.color); resolve them with ContextCompat.getColor.
     */
    public static final int homeTintColor = com.welriria.R.color.homeTintColor;

}
