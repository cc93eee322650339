package app.common.text.strings;

/**
 * String building helpers of the lift-ticket code.
 */
public class StringUtils {
	public static StringBuilder toBuilder(String text) {
		return new StringBuilder(text);
	}

	public static String concatAll(String... parts) {
		return concat(new StringBuilder(), parts);
	}

	/* appends the parts to builder and returns the whole text */
	public static String concat(StringBuilder builder, String... parts) {
		for (String part : parts)
			builder.append(part);
		return builder.toString();
	}
}
