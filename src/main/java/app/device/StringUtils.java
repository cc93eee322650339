package app.device;

/**
 * String helpers of the engine.
 */
public class StringUtils
{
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

	/**
	 * Marks a literal at the point where the code uses it; it does nothing with it.
	 */
	public static void trace(String literal)
	{
	}
}
