package app.sync;

import app.device.FileStore;
import app.device.ContextHolder;
import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.RuleFilter;

/**
 * Reads and writes serialized data in a single file of a storage
 * directory.
 */

public class StorageUnit implements Component {

	public FileStore storage;
	public String key;

	public StorageUnit()
	{
	}

	/**
	 * False when start has not run or the directory could not be opened or created.
	 */
	public boolean exists()
	{
		return (null != storage) ? storage.isFile(key) : false;
	}

	/**
	 * Returns null when there is no storage or the file text is missing or empty. Otherwise
	 * returns the parse result.
	 */
	public RuleFilter load()
	{
		RuleFilter data = null;
		String   buffer;

		if (null != storage) {

			buffer = storage.readText(key);
			if (!StringUtils.isEmpty(buffer)) {
				data = TimeFormat.parse(buffer);
			}
		}

		return data;
	}

	public void save(RuleFilter data)
	{
		if (null != storage) {
			storage.writeText(key, TimeFormat.serialize(data));
		}
	}

	public void delete()
	{
		if (null != storage) {
			storage.deleteFile(key);
		}
	}

	/**
	 * Opens an existing directory first and creates it only if that fails. If both fail, storage
	 * stays null and load, save and delete do nothing. The key is built in either case.
	 */
	public void start(ContextHolder context, String host, String environment, String tag)
	{
		storage = FileStore.openPrimary(context.context, environment, false);
		if (null == storage) {

			storage = FileStore.openPrimary(context.context, environment, true);
			if (null == storage) {

				Log2.log(5, "[StorageUnit.start] Failed to open/create directory " + environment);
			}
		}

		key = buildKey(host, tag);
	}

	public void stop()
	{
		if (null != storage) {
			storage = null;
		}

		if (null != key) {
			key = null;
		}
	}

	/*
	 * Opens the storage for the given session.
	 */

	public void openFor(MapHost host, String environment, String tag) {

		Session2 session = (Session2) host;

		start(session.contextHolder, session.storageKey, environment, tag);
	}

	/**
	 * Unlike load, storage must not be null.
	 */
	public static RuleFilter loadFrom(FileStore storage, String key)
	{
		RuleFilter data;

		String buffer = storage.readText(key);
		if (StringUtils.isEmpty(buffer)) {
			data = null;
		}
		else {
			data = TimeFormat.parse(buffer);
		}

		return data;
	}

	public static void saveTo(FileStore storage, String key, RuleFilter data)
	{
		storage.writeText(key, TimeFormat.serialize(data));
	}

	/**
	 * Empty parts are dropped together with their underscore. For example, host "a", user "b", tag
	 * "t" gives "a_b_t", and an empty user gives "a_t".
	 */
	public static String buildFullKey(String host, String user, String tag)
	{
		StringBuilder name = new StringBuilder(128);

		if (!StringUtils.isEmpty(host)) {

			name.append(host);
			name.append('_');
		}

		if (!StringUtils.isEmpty(user)) {

			name.append(user);
			name.append('_');
		}

		name.append(tag);

		return name.toString();
	}

	/**
	 * The env part and its underscore are skipped when env is empty.
	 */
	public static String buildKey(String env, String ext)
	{
		StringBuilder file = new StringBuilder(128);

		if (!StringUtils.isEmpty(env)) {

			file.append(env);
			file.append('_');
		}

		return file.append(ext).append(".dat").toString();
	}
}
