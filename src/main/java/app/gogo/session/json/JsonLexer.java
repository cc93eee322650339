package app.gogo.session.json;

import app.location.api.Component;

/**
 * Splits input[0..length) into tokens, one per nextToken call, skipping the whitespace between
 * them. Token types: 1 end of input, 2 '{', 3 '}', 4 '[', 5 ']', 6 string (the span keeps its
 * quotes and escapes), 7 integer, 8 real, 9 true, 10 false, 11 null, 12 ',', 13 ':', and 0 for
 * text that is no JSON token (an unterminated string runs to the end). end is exclusive.
 */
public class JsonLexer implements Component {
	public JsonToken token = new JsonToken();
	public char[] input;
	public int position;
	public int length;
	
	public void skipWhitespace() {
		while (position < length) {
			char c = input[position];
			if ((c != ' ') && (c != '\t') && (c != '\n') && (c != '\r')) {
				return;
			}
			position++;
		}
	}
	
	/**
	 * Reads the next token into token. Returns false at the end of the input, where the token is
	 * of type 1; every other call moves position on by at least one char.
	 */
	public boolean nextToken() {
		skipWhitespace();
		token.start = position;
		if (position >= length) {
			token.type = 1;
			token.end = position;
			return false;
		}
		char c = input[position++];
		switch (c) {
			case '{':
				token.type = 2;
				break;
			case '}':
				token.type = 3;
				break;
			case '[':
				token.type = 4;
				break;
			case ']':
				token.type = 5;
				break;
			case ',':
				token.type = 12;
				break;
			case ':':
				token.type = 13;
				break;
			case '"':
				token.type = scanString();
				break;
			case 't':
				token.type = scanWord("true", 9);
				break;
			case 'f':
				token.type = scanWord("false", 10);
				break;
			case 'n':
				token.type = scanWord("null", 11);
				break;
			default:
				token.type = ((c == '-') || ((c >= '0') && (c <= '9'))) ? scanNumber() : 0;
		}
		token.end = position;
		return true;
	}
	
	private int scanString() {
		while (position < length) {
			char c = input[position++];
			if (c == '"') {
				return 6;
			}
			if ((c == '\\') && (position < length)) {
				position++;
			}
		}
		return 0;
	}
	
	private int scanWord(String word, int type) {
		int start = position - 1;
		if ((length - start < word.length()) || !word.equals(new String(input, start, word.length()))) {
			return 0;
		}
		position = start + word.length();
		return type;
	}
	
	/**
	 * -?digits(.digits)?([eE][+-]?digits)? with the first char already read; 7 without fraction and
	 * exponent, else 8.
	 */
	private int scanNumber() {
		if (input[position - 1] != '-') {
			position--;
		}
		if (digits() == 0) {
			return 0;
		}
		int type = 7;
		if ((position < length) && (input[position] == '.')) {
			position++;
			if (digits() == 0) {
				return 0;
			}
			type = 8;
		}
		if ((position < length) && ((input[position] == 'e') || (input[position] == 'E'))) {
			position++;
			if ((position < length) && ((input[position] == '+') || (input[position] == '-'))) {
				position++;
			}
			if (digits() == 0) {
				return 0;
			}
			type = 8;
		}
		return type;
	}
	
	private int digits() {
		int from = position;
		while ((position < length) && (input[position] >= '0') && (input[position] <= '9')) {
			position++;
		}
		return position - from;
	}
}
