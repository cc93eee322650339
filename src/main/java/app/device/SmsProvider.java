package app.device;

/**
 * String values kept across runs; permanent marks values that should outlive a reinstall.
 */
public interface SmsProvider
{
	boolean putString(String key, String value, boolean permanent);

	boolean remove(String key, boolean permanent);

	String getString(String key, boolean permanent);
}
