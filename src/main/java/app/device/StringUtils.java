package app.device;

/**
 * String helpers of the engine.
 */
public class StringUtils
{
	public static StringBuilder toBuilder(String text)
	{
		return new StringBuilder(text);
	}

	public static String concatAll(String... parts)
	{
		return concat(new StringBuilder(), parts);
	}

	/**
	 * Appends the parts to builder and returns the whole text.
	 */
	public static String concat(StringBuilder builder, String... parts)
	{
		for (String part : parts) {
			builder.append(part);
		}
		return builder.toString();
	}

	/**
	 * Parses a decimal long; text that is null or no number gives 0.
	 */
	public static long parseLong(String text)
	{
		if (text == null) {
			return 0;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Parses a decimal number with optional fraction and exponent; text that is null or no number
	 * gives 0.
	 */
	public static double parseDouble(String text)
	{
		if (text == null) {
			return 0;
		}
		try {
			return Double.parseDouble(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static int parseInt(String text)
	{
		return (int) parseLong(text);
	}

	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	/**
	 * True when both are null or both hold the same characters.
	 */
	public static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean startsWith(String text, String prefix)
	{
		return text != null && prefix != null && text.startsWith(prefix);
	}

	public static boolean contains(String text, String part)
	{
		return text != null && part != null && text.contains(part);
	}

	/**
	 * The text from begin on; null stays null and a begin past the end gives "".
	 */
	public static String substring(String text, int begin)
	{
		return text == null ? null : substring(text, begin, text.length());
	}

	/**
	 * Like String.substring, with end clipped to the length, so it also truncates.
	 */
	public static String substring(String text, int begin, int end)
	{
		if (text == null) {
			return null;
		}
		end = Math.min(end, text.length());
		return begin >= end ? "" : text.substring(begin, end);
	}

	/**
	 * The parts between the separators; empty parts are kept.
	 */
	public static SortableVector<String> split(String text, String separator)
	{
		SortableVector<String> parts = new SortableVector<String>();
		if (text == null) {
			return parts;
		}
		int start = 0;
		int found;
		while ((found = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, found));
			start = found + separator.length();
		}
		parts.addElement(text.substring(start));
		return parts;
	}

	/**
	 * UTF-8 form encoding; null gives "".
	 */
	public static String urlEncode(String text)
	{
		if (text == null) {
			return "";
		}
		try {
			return java.net.URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * The number with the given count of decimals, with a dot whatever the locale.
	 */
	public static String format(double value, int decimals)
	{
		return String.format(java.util.Locale.US, "%." + decimals + "f", value);
	}

	/**
	 * A key for the text that is safe as a file name: the hex SHA-1 of its UTF-8 bytes.
	 */
	public static String toKey(String text)
	{
		try {
			byte[] hash = java.security.MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			return HexEncoder.encode(hash, 0);
		} catch (Exception e) {
			return Integer.toHexString(text.hashCode());
		}
	}

	/**
	 * A phone number without separators, as the SMS store keeps it.
	 */
	public static String normalizeAddress(String address)
	{
		return address == null ? null : android.telephony.PhoneNumberUtils.stripSeparators(address);
	}

	/**
	 * A duration as h:mm:ss or m:ss; roundUp counts a started minute as a whole one.
	 */
	public static String formatDuration(android.content.Context context, long millis, boolean roundUp)
	{
		long seconds = Math.max(0, millis) / 1000;
		if (roundUp && seconds % 60 != 0) {
			seconds += 60 - seconds % 60;
		}
		return android.text.format.DateUtils.formatElapsedTime(seconds);
	}

	// The calls below mark a literal or an object where the code uses it and do nothing with it.
	// Each spelling the code uses is kept.

	public static void trace(String literal) {}
	public static void literal(Object value) {}
	public static void touch(Object value) {}
	public static void touchObject(Object value) {}
	public static void checkNotNull(Object value) {}
	public static void checkKey(Object value) {}
	public static void checkString(Object value) {}
	public static void checkName(Object value) {}
	public static void checkReference(Object value) {}
	public static void checkOwner(Object value) {}
	public static void checkCaller(Object value) {}
	public static void checkObject(Object value) {}
	public static void check(Object value) {}
	public static void requireField(Object value) {}
	public static void requireKey(Object value) {}
	public static void requireNonNull(Object value) {}
	public static void register(Object value) {}
	public static void retain(Object value) {}
	public static void release(Object value) {}
	public static void detach(Object value) {}
	public static void wrap(Object value) {}
	public static void verify(Object value) {}
	public static void enter(Object value) {}
	public static void tag(Object value) {}
	public static void debug(Object value) {}
	public static void keyId(Object value) {}
	public static void prepareKey(Object value) {}
	public static void prepareArchive(Object value) {}
	public static void log(String literal) {}
	public static void init() {}
}
