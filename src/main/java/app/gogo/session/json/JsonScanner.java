package app.gogo.session.json;

import app.device.StringUtils;
import app.location.api.Component;

public class JsonScanner implements Component {
	public int start = 0;
	public int end = 0;
	public char[] buffer;
	public int tokenType = -1;
	public boolean resolved = false;
	public boolean valid = true;
	public boolean booleanValue = false;
	public String stringValue;
	public long longValue = 0;
	public double doubleValue = 0;
	public JsonScanner() {
		stringValue = null;
	}
	public final boolean resolveLong() {
		char reset = buffer[end];
		buffer[end] = '\u0000';
		longValue = 
			StringUtils.parseLong(
				new String(buffer, start, end - start));
		doubleValue = longValue;
		buffer[end] = reset;
		return true;
	}
	public final boolean resolveDouble() {
		char reset = buffer[end];
		buffer[end] = '\u0000';
		doubleValue = 
			StringUtils.parseDouble(
				new String(buffer, start, end - start));
		longValue = (long)doubleValue;
		buffer[end] = reset;
		return true;
	}
	
	public double getDouble() {
		if (resolved) {
			return doubleValue;
		}
		switch (tokenType) {
			case 2:
				resolved = true;
				resolveLong();
				valid = true;
				break;
			case 3:
				resolved = true;
				resolveDouble();
				valid = true;
				break;
			default:
				resolved = true;
				valid = true;
				doubleValue = Double.NaN;
		}
		return doubleValue;
	}
	
	public long getLong() {
		if (resolved) {
			return longValue;
		}
		switch (tokenType) {
			case 2:
				resolved = true;
				resolveLong();
				valid = true;
				break;
			case 3:
				resolved = true;
				resolveDouble();
				valid = true;
				break;
			case 4:
				resolved = true;
				buffer[end - 1] = '\u0000';
				longValue = 
					StringUtils.parseLong(
						new String(buffer, start + 1, end - 1 - start - 1));
				doubleValue = longValue;
				valid = true;
				break;
			default:
		}
		
		return longValue;
	}
	
	public final int parseHex4(int position, int end) {
		if (end - position < 4) {
			return -1; 
		}
		int digit;
		int result = 0;
		for (int i = 0; i < 4; i++) {
			digit = buffer[position++];
			result <<= 4;
			if ((digit >= '0') && (digit <= '9')) {
				result += digit - '0';
			} else if ((digit >= 'a') && (digit <= 'f')) {
				result += 10 + digit - 'a';
			} else if ((digit >= 'A') && (digit <= 'F')) {
				result += 10 + digit - 'A';
			} else {
				return -1;
			}
		}
		return result;
	}
	
	public String readString(boolean inplace) {
		if (4 != tokenType) {
			
			return null;
		}
		if (resolved) {
			return stringValue;
		}
		resolved = true;
		valid = true;
		int low;
		int startPos = start + 1;
		int endPos = end - 1;
		// Escapes are resolved in the buffer in both modes (keys and values alike, e.g. "\/" is
		// "/"); only an empty string needs no pass.
		if (inplace && startPos == endPos) {
			buffer[endPos] = '\u0000';
		} else {
			stringValue = null;
			int outPos = 0;
			int i = startPos;
			while (i != endPos) {
				int originValue = buffer[i++];
				if (originValue != '\\') {
					buffer[startPos + outPos++] = (char)originValue;
					continue;
				}
				if (i == endPos) {
					valid = false;
					return null;
				}
				switch (buffer[i++]) {
					case '"':
						originValue = '\"';
						break;
					case '\\':
						originValue = '\\';
						break;
					case '/':
						originValue = '/';
					
						break;
					case 'b':
						originValue = '\b';
						break;
					case 'n':
						originValue = '\n';
						break;
					case 'r':
						originValue = '\r';
						break;
					case 't':
						originValue = '\t';
						break;
					case 'f':
						originValue = '\f';
						break;
					case 'u':
						originValue = parseHex4(i, endPos);
						i += 4;
						if (-1 == originValue) {
							valid = false;
							return null;
						}
						if ((originValue >= 0xd800) && (originValue <= 0xdbff)) {
							if (endPos - i < 6) {
								valid = false;
								return null;
							}
							if (buffer[i++] != '\\') {
								valid = false;
								return null;
							}
							if (buffer[i++] != 'u') {
								valid = false;
								return null;
							}
							low = parseHex4(i, endPos);
							i += 4;
							if (-1 == low) {
								valid = false;
								return null;
							}
							originValue = (((originValue & 0x3ff) << 10) + 0x10000 + 
								(low & 0x3ff));
							// a code point above 0xffff is stored as two UTF-16 units
							buffer[startPos + outPos++] = 
								(char)(0xd800 + ((originValue - 0x10000) >> 10));
							originValue = 0xdc00 + ((originValue - 0x10000) & 0x3ff);
						}
						break;
					default:
						valid = false;
						return null;
						
				}
				buffer[startPos + outPos++] = (char)originValue;
			}
			buffer[startPos + outPos] = '\u0000';
			endPos = startPos + outPos;
		}
		if (valid) {
			stringValue = 
				new String(buffer, startPos, endPos - startPos);
		}
		return stringValue;
	}
	
	public String readStringCopy(boolean inplace) {
		String ret = readString(inplace);
		if (ret == null) {
			return null;
		}
		return new String(ret.toCharArray());
	}
}
