package app.drawable;

/**
 * Constant static references to
 * resource IDs listed on app's R thing
 */
public final class ArrayIds {

    /**
     * String-array ids (R.array) for Resources.getStringArray and ListPreference entries.
     */
    public static final int Conditions_Title = com.welriria.R.array.Conditions_Title;
    public static final int Golf_Markers     = com.welriria.R.array.Golf_Markers;
    public static final int Snow_Title       = com.welriria.R.array.Snow_Title;
    public static final int storageNames     = com.welriria.R.array.storageNames;
    public static final int storageNamesGD   = com.welriria.R.array.storageNamesGD;
    public static final int storageValues    = com.welriria.R.array.storageValues;
    public static final int storageValuesGD  = com.welriria.R.array.storageValuesGD;
    public static final int Temp_Title       = com.welriria.R.array.Temp_Title;

}
