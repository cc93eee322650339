package app.device;

/**
 * Long values kept across runs.
 */
public interface SharedPreferenceStore {

    long getLong(String key, long defaultValue);

    void putLong(String key, long value);
}
