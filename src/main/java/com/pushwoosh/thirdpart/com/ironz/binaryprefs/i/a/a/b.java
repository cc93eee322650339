package com.pushwoosh.thirdpart.com.ironz.binaryprefs.i.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * The persistable class registered for each preference key.
 */
public final class b {

    private final Map<String, Class<? extends a_2>> types = new HashMap<>();

    public void a(String key, Class<? extends a_2> type) {
        types.put(key, type);
    }

    public Class<? extends a_2> a(String key) {
        return types.get(key);
    }
}
