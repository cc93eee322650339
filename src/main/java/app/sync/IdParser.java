package app.sync;

import app.device.StringUtils;

import java.util.Locale;

/**
 * Invite codes, ticket codes and tags in one comparable form, and the base-32 digits of invite
 * codes, in the alphabet the server writes them in.
 */
public class IdParser
{
    /** The code alphabet: 0-9 and A-Z without I, L, O and U. */
    public static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /** Digit values for the characters '0' to 'z' (lower case read as upper); -1 elsewhere. */
    public static final int[] decodeTable = new int['z' - '0' + 1];

    static
    {
        java.util.Arrays.fill(decodeTable, -1);
        for (int i = 0; i < ALPHABET.length(); i++) {
            decodeTable[ALPHABET.charAt(i) - '0'] = i;
            decodeTable[Character.toLowerCase(ALPHABET.charAt(i)) - '0'] = i;
        }
    }

    /**
     * Upper case, without dashes and spaces; null when nothing is left or a character is outside
     * the alphabet.
     */
    public static String normalize(String code)
    {
        if (StringUtils.isEmpty(code)) {
            return null;
        }
        String normalized = code.replace("-", "").replace(" ", "").toUpperCase(Locale.US);
        if (normalized.length() == 0) {
            return null;
        }
        for (int i = 0; i < normalized.length(); i++) {
            if (ALPHABET.indexOf(normalized.charAt(i)) < 0) {
                return null;
            }
        }
        return normalized;
    }
}
