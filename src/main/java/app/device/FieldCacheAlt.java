package app.device;

import java.lang.reflect.Field;

/**
 * Static holder for one reflected Field and a flag; no lookup code lives here.
 */
public class FieldCacheAlt {
    public static boolean initialized;
    public static Field field;
}
