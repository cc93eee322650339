/*
 * Validates a ticket code string by decoding it into numbers with a salted, seed-shuffled
 * alphabet, then encoding those numbers again. The code counts only if the re-encoding reproduces
 * it exactly. The first decoded number must then have 11 digits: its first six digits become three
 * characters by pairs, and the result must fully match validPattern. Only after both checks pass
 * are code, validCode and the three parts set. The Dictionary constructor runs the same check and
 * then restores stored counters, which toSettings writes back under the same keys.
 */
package app.map;

import com.welriria.app.TappedApp;

import app.device.StringUtils;
import app.plist.Dictionary;
import lib.hash.AlphabetShuffler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

public class Ticket {	
			    static {
			    	new SimpleDateFormat("EEEE MMMM d");
			    }

			    public Ticket(String code) {
			    		// A null code returns at once and leaves every field at its default,
			    		// including a null validCode.
			    		if ((code == null))
			    			return;

			            // 62 distinct letters and digits. The letters listed next are removed from
			            // it and serve as separators instead.
			            String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
			            String invalidAlphabet = "cfhistuCFHISTU";
			            // Mixed into every alphabet shuffle below, so a code only decodes and
			            // re-encodes consistently with this same value.
			            String seedPrefix = "SALT_PLACEHOLDER";

			            StringBuilder s = new StringBuilder();

			            // Drops repeated characters, keeping the first occurrence of each in
			            // order.
			            for (int i = 0; i < alphabet.length(); i++) {
			                if (s.indexOf(String.valueOf(alphabet.charAt(i))) == -1)
			                    s.append(alphabet.charAt(i));
			            }

			            alphabet = s.toString();

			            if (alphabet.length() < 16)
			                throw new IllegalArgumentException("alphabet must contain at least 16 unique characters");

			            if (alphabet.contains(" "))
			                throw new IllegalArgumentException("alphabet cannot contains spaces");

			            // remove separator characters from the alphabet
			            for (int i = 0; i < invalidAlphabet.length(); i++) {
			                // A separator found in the alphabet is blanked there, and one that is
			                // not found is blanked in the separator list instead; the blanks are
			                // stripped afterwards. With these literals all 14 separators occur,
			                // which leaves 48 alphabet characters.
			                int idx = alphabet.indexOf(invalidAlphabet.charAt(i));
			                if (idx == -1) {
			                    invalidAlphabet = invalidAlphabet.substring(0, i) + " " + invalidAlphabet.substring(i + 1);
			                } else {
			                    alphabet = alphabet.substring(0, idx) + " " + alphabet.substring(idx + 1);
			                }
			            }

			            alphabet = alphabet.replaceAll("\\s+", "");
			            invalidAlphabet = invalidAlphabet.replaceAll("\\s+", "");

			            // keep at most 3.5 alphabet characters per separator character
			            String separators = AlphabetShuffler.shuffle(invalidAlphabet, seedPrefix);
			            // Rebalancing runs when there are no separators or the
			            // alphabet-to-separator ratio exceeds 3.5. The target count is ceil(length
			            // / 3.5), at least 2, and any shortfall is moved from the front of the
			            // alphabet. Example: 48 letters and 10 separators give a ratio of 4.8 and
			            // a count of 14, so 4 letters move over; 14 separators give about 3.43 and
			            // nothing changes.
			            if (separators.isEmpty() || (float) alphabet.length() / separators.length() > 3.5) {
			                int count = (int) Math.ceil(alphabet.length() / 3.5);
			                if (count == 1)
			                    count++;

			                if (count > separators.length()) {
			                    int diff = count - separators.length();
			                    separators = StringUtils.toBuilder(separators).append(alphabet.substring(0, diff)).toString();
			                    alphabet = alphabet.substring(diff);

			                } else {
			                    separators = separators.substring(0, count);
			                }
			            }

			            String shuffled = AlphabetShuffler.shuffle(alphabet, seedPrefix);

			            // One guard per 12 alphabet characters, rounded up. A 48-character
			            // shuffled alphabet gives 4 guards, cut from its front and leaving 44.
			            int divSuffix = (int) Math.ceil(shuffled.length() / 12.0);

			            String guards;
			            // Below 3 alphabet characters, the guards are taken from the separators
			            // instead.
			            if (shuffled.length() < 3) {
			                guards = separators.substring(0, divSuffix);
			                separators = separators.substring(divSuffix);
			            } else {
			                guards = shuffled.substring(0, divSuffix);
			                shuffled = shuffled.substring(divSuffix);
			            }

			            long[] numbers;

			            // An empty code skips decoding and yields no numbers, so it is rejected.
			            if (!code.isEmpty()) {
			                // validate ticket code characters
			                String valid = StringUtils.concatAll(shuffled, guards, separators);
			                int checked = 0;
			                // Counts the leading characters that belong to the combined character
			                // set; any character outside it makes the code invalid.
			                while (checked < code.length() && valid.indexOf(code.charAt(checked)) != -1)
			                    checked++;

			                if (checked < code.length()) {
			                    numbers = new long[0];
			                } else {
			                    ArrayList<Long> dec = new ArrayList<Long>();

			                    // Guards become spaces before splitting, and split drops trailing
			                    // empty strings. So "gXYZg" with guard g yields ["", "XYZ"] of
			                    // length 2, while a code with no guards yields a single section at
			                    // offset 0.
			                    String[] tick = code.replaceAll("[" + guards + "]", " ").split(" ");

			                    // with guard characters present the encoded part is the middle section
			                    int offset = tick.length != 3 && tick.length != 2 ? 0 : 1;

			                    // A code made only of guards splits into no sections, and an empty
			                    // chosen section also leaves nothing to decode; both give no
			                    // numbers.
			                    if (tick.length > 0 && !tick[offset].isEmpty()) {
			                        // first character seeds the alphabet shuffles
			                        char parts = tick[offset].charAt(0);

			                        // The rest of the section after the seed character is split at
			                        // separator characters, giving one chunk per number.
			                        String[] enc = tick[offset].substring(1).replaceAll("[" + separators + "]", " ").split(" ");

			                        // Decoding works on this separate reference, so shuffled keeps
			                        // its state for the re-encoding below.
			                        String used = shuffled;

			                        for (String s1 : enc) {
			                            // Each chunk reshuffles the alphabet with a seed built
			                            // from the seed character, seedPrefix and the current
			                            // alphabet, cut to the alphabet's length. Every chunk
			                            // therefore uses a new ordering derived from the previous
			                            // one.
			                            StringBuilder rebuildMap = new StringBuilder();
			                            rebuildMap.append(parts).append(seedPrefix).append(used);
			                            String chars = rebuildMap.toString();
			                            chars = chars.substring(0, used.length());

			                            used = AlphabetShuffler.shuffle(used, chars);

			                            // encoded part value
			                            long value = 0;

			                            // Reads the chunk as a base-N number, most significant
			                            // character first, where N is the alphabet length. With N
			                            // of 44, characters at positions 3 and 5 give 3 × 44 + 5 =
			                            // 137.
			                            for (int i = 0; i < s1.length(); i++) {
			                                int idx = used.indexOf(s1.charAt(i));
			                                value *= used.length();
			                                value += idx;
			                            }
			                            dec.add(value);
			                        }
			                    }

			                    numbers = new long[dec.size()];
			                    for (int i = 0; i < numbers.length; i++) {
			                        numbers[i] = dec.get(i);
			                    }

			                    String encoded = "";

			                    if (numbers.length > 0) {
			                        boolean negative = false;

			                        // validate input numbers
			                        for (long l : numbers) {
			                            // A negative number skips encoding and leaves encoded
			                            // empty, so the code is rejected. A number above the limit
			                            // throws IllegalArgumentException out of the constructor.
			                            if (l < 0) {
			                                negative = true;
			                                break;
			                            }
			                            if (l > 9007199254740992L)
			                                throw new IllegalArgumentException("number can not be greater than 9007199254740992L");
			                        }

			                        if (!negative) {
			                            long sum = 0;

			                            // Checksum: the sum of each number modulo (100 plus its
			                            // index), so [137, 250] gives 37 + 48 = 85.
			                            for (int i = 0; i < numbers.length; i++) {
			                                sum += numbers[i] % (100 + i);
			                            }

			                            // Determine the alphabet index based on a checksum of the input numbers
			                            // This alphabet index is encoded as the first character in the result
			                            char max = shuffled.charAt((int) (sum % shuffled.length()));

			                            StringBuilder ret = new StringBuilder(6);
			                            ret.append(max);

			                            for (int i = 0; i < numbers.length; i++) {
			                                long num = numbers[i];

			                                {
			                                    // Uses the same seed rule as decoding, with the
			                                    // checksum character in place of the code's seed
			                                    // character. A code's seed character must therefore
			                                    // equal this checksum character for the encodings to
			                                    // agree.
			                                    String rebuildMap = new StringBuilder()
			                                            .append(max)
			                                            .append(seedPrefix)
			                                            .append(shuffled).toString();
			                                    rebuildMap = rebuildMap.substring(0, shuffled.length());

			                                    shuffled = AlphabetShuffler.shuffle(shuffled, rebuildMap);
			                                }

			                                int lsbase = shuffled.length();
			                                long rest = num;

			                                String alphabetSuffix = "";

			                                // encode the number
			                                do {
			                                    // Divide the number by the alphabet length and take the remainder
			                                    int ch = (int) (rest % lsbase);

			                                    // convert the remainder to the corresponding alphabet character
			                                    if (ch >= 0 && ch < shuffled.length()) {
			                                        // Digits are produced least significant first and
			                                        // prepended, so zero still encodes as one character,
			                                        // and 137 in base 44 becomes the characters at
			                                        // positions 3 then 5.
			                                        char alphabetChr = shuffled.charAt(ch);
			                                        alphabetSuffix = alphabetChr + alphabetSuffix;
			                                    }

			                                    rest = rest / lsbase;
			                                } while (rest > 0);

			                                ret.append(alphabetSuffix);

			                                if ((i + 1) < numbers.length) {
			                                    // separator picked from the number and the first character of its encoding
			                                    int sep = alphabetSuffix.length() > 0
			                                            ? (int) (num % (alphabetSuffix.charAt(0) + i) % separators.length()) : 0;
			                                    // The separator after each number except the last is
			                                    // picked by num modulo (first encoded character's
			                                    // code + i), then modulo the separator count.
			                                    ret.append(separators.charAt(sep));
			                                }
			                            }

			                            encoded = ret.toString();

			                            // pad short results with guard characters
			                            if (encoded.length() < 6) {
			                                // The padding is deterministic. The front guard is
			                                // picked by the first character's code plus the
			                                // checksum, and the end guard by the checksum plus the
			                                // character now at index 2.
			                                int i1 = encoded.charAt(0);

			                                char start = guards.charAt((int) ((i1 + sum) % guards.length()));
			                                encoded = start + encoded;

			                                if (encoded.length() < 6) {
			                                    int i1End = encoded.charAt(2);
			                                    char end = guards.charAt((int) ((sum + i1End) % guards.length()));
			                                    encoded += end;
			                                }
			                            }

			                            // fill up to 6 characters from the shuffled alphabet
			                            int half = shuffled.length() / 2;

			                            // Example with a 44-character alphabet and 5 encoded
			                            // characters: half is 22, wrapping gives 49 characters
			                            // with 43 extra, so the six characters from index 21 are
			                            // kept.
			                            while (encoded.length() < 6) {
			                                shuffled = AlphabetShuffler.shuffle(shuffled, shuffled);

			                                encoded = shuffled.substring(half) + encoded + shuffled.substring(0, half);

			                                int remaining = encoded.length() - 6;
			                                if (remaining > 0) {
			                                    int startOffset = remaining / 2;
			                                    encoded = encoded.substring(startOffset, startOffset + 6);
			                                }
			                            }
			                        }
			                    }

			                    // the code is valid only if encoding the numbers again reproduces it
			                    if (!encoded.equals(code)) {
			                        // Any mismatch, including an empty encoding, clears the
			                        // numbers so that the code is rejected.
			                        numbers = new long[0];
			                    }
			                }
			            }
			            else {
			                numbers = new long[0];
			            }

			        String result;
			        String decoded;
			        // The first number must have exactly 11 decimal digits. Digit pairs 0–1, 2–3
			        // and 4–5 become character codes and the last five digits stay as text, so
			        // 65667012345 gives "ABF12345".
			        if (numbers.length > 0 && (result = String.valueOf(numbers[0])).length() == 11) {
			            int a1c = Integer.valueOf(result.substring(0, 2));
			            int b1c = Integer.valueOf(result.substring(2, 4));
			            int c1c = Integer.valueOf(result.substring(4, 6));
			            decoded = String.format("%c%c%c%s", (char) a1c, (char) b1c, (char) c1c, result.substring(6));
			        }
			        else {
			            decoded = "";
			        }
			
			        // The whole decoded text must match validPattern, so validPattern must be
			        // assigned before any non-null code is checked. Otherwise validCode is empty
			        // and none of the fields below are set.
			        validCode = !validPattern.matcher(decoded).matches() ? "" : decoded;
			            
			        if (validCode.length() > 0) {
			            this.code = (code);
			            // Decoded text is always three characters plus five digits, so "ABF12345"
			            // splits into "AB", "F" and "12345".
			            this.prefixPart = this.validCode.substring(0, 2);
			            this.middlePart = this.validCode.substring(2, 3);
			            this.suffixPart = this.validCode.substring(3);
			            this.description = "";
			            this.loadCount = 0;
			            this.status = -1;
	
			        }
		}
			
		public Ticket(Dictionary values) {	
			// The code is checked first, then the stored counters, status and description
			// overwrite the defaults whether or not the code passed. code stays null for a
			// rejected code.
			this(values.getString("ticketCode"));
		
	        this.loadCount = values.getInt("ticketLoadCount");
	        this.status = (values.getInt("ticketStatus")) ;
	        this.daysUsed = (values.getInt("ticketDaysUsed"));
	        this.daysRemaining = (values.getInt("ticketDaysRemaining"));
	        this.daysTotal = (values.getInt("ticketDaysTotal"));
	        this.description = (values.getString("ticketDescription"));
	       
	   }
			   
	public Dictionary toSettings() {
		
        // Writes the same keys that the Dictionary constructor reads, so the two round-trip.
        // lastUsed, appId and validCode are not stored.
        Dictionary values = new Dictionary();

        values.put("ticketCode", this.code);
        values.put("ticketLoadCount", this.loadCount);
        values.put("ticketStatus", this.status);
        values.put("ticketDaysUsed", this.daysUsed);
        values.put("ticketDaysRemaining", this.daysRemaining);
        values.put("ticketDaysTotal", this.daysTotal);
        values.put("ticketDescription", this.description);

		
	   return values;
	}
			    
			    public String prefixPart;
			
			    public String middlePart;
			    
			    public String suffixPart;
			    
			    public String code;

			    public String appId;

			    public int loadCount;
			    public int status;
			    public String description;

			    public int daysRemaining;

			    public int daysUsed;
			    public int daysTotal;

			    public Date lastUsed;

			    public String validCode;

			    /**
			     * TicketCallback reads its "statusCodes" entry to turn a response status code into
			     * an index.
			     */
			    public static Dictionary prefs;
			    public static String prefix;
			    /**
			     * TicketCallback parses the joined last-used day and time with this format.
			     */
			    public static SimpleDateFormat dateFormat;
			
			public static Pattern validPattern;
			
			/**
			 * Action of the broadcast that TicketCallback sends after it updates a ticket.
			 */
			public static final String eventAction = StringUtils.concat(new StringBuilder(), TappedApp.packageName, "ticketEvent");
		
}
