package lib.hash;

/**
 * The repeatable alphabet shuffle of hash-id codes: the same alphabet and salt always give the same
 * order. Walking from the last character down, each one is swapped with a position picked from the
 * next salt character and the running sum of the salt characters used so far.
 */
public class AlphabetShuffler {
	public static String shuffle(String alphabet, String salt) {
		if (salt.length() == 0)
			return alphabet;
		char[] chars = alphabet.toCharArray();
		int sum = 0;
		for (int i = chars.length - 1, v = 0; i > 0; i--, v++) {
			v %= salt.length();
			int asc = salt.charAt(v);
			sum += asc;
			int j = (asc + v + sum) % i;
			char swap = chars[j];
			chars[j] = chars[i];
			chars[i] = swap;
		}
		return new String(chars);
	}
}
