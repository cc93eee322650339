package app.device;

/**
 * Lower-case hexadecimal text of a byte array.
 */
public class HexEncoder
{
	public static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Two digits per byte from offset on; for example {0x0f, 0xa0} gives "0fa0".
	 */
	public static String encode(byte[] bytes, int offset)
	{
		StringBuilder builder = new StringBuilder(2 * (bytes.length - offset));
		for (int i = offset; i < bytes.length; i++) {
			builder.append(DIGITS[(bytes[i] >> 4) & 0x0f]);
			builder.append(DIGITS[bytes[i] & 0x0f]);
		}
		return builder.toString();
	}
}
