package app.resources2;

import java.lang.reflect.Method;

/**
 * Holds a reflectively looked-up method and a flag that goes with it.
 */
public class MethodCache {

    /**
     * Defaults to false until a caller sets it.
     */
    public static boolean initialized;

    /**
     * Null until assigned, so check it before invoking.
     */
    public static Method getActionMaskedMethod;

}
