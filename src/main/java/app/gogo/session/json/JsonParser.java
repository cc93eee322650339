/*
 * Event-driven recursive-descent JSON parser: parse copies the text into one char buffer shared by
 * the lexer, its token and the scanner, then parseValue walks the tokens and reports each open,
 * key, scalar, member end and close to the handler on top of a handler stack. pushContext and
 * pushContextAt swap handlers mid-parse, and popContext removes one and restores depth. A handler
 * must be pushed before parse. A false callback raises JsonParseException, which parse turns into
 * false; syntax errors are traced, passed to the handler's acceptKey, and the remaining input is
 * skipped.
 */
package app.gogo.session.json;

import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.Component;

public class JsonParser implements JsonSource {
	/**
	 * Handler stack, kept in step with startDepths and endDepths: for each entry, the depth when
	 * it was pushed and the depth parsing continued at.
	 */
	public SortableVector<JsonHandler> handlers = new SortableVector<JsonHandler>(4);
	public SortableVector<Long> startDepths = new SortableVector<Long>(4);
	public SortableVector<Long> endDepths = new SortableVector<Long>(4);
	public JsonHandler handler;
	/**
	 * Raised when an object or array opens and lowered after its end callback, so the start and
	 * end callbacks see the same level.
	 */
	public int depth = 0;
	public SortableVector<Component> sources = new SortableVector<Component>(4);
	public JsonLexer lexer;
	public JsonToken token;
	public JsonScanner scanner;
	
	public JsonParser() {
		lexer = new JsonLexer();
		token = lexer.token;
		
		scanner = new JsonScanner();
	}
	
	public void throwParseError() throws Exception {
		throw new JsonParseException();
	}
	
	public void reset() {
		handlers.removeAllElements();
		startDepths.removeAllElements();
		endDepths.removeAllElements();
		sources.removeAllElements();
		handler = null;
	}
	
	/**
	 * Both marks equal the current depth, so popping this entry leaves depth unchanged.
	 */
	public void pushContext(JsonHandler newHandler) {
		handlers.addElement(newHandler);
		startDepths.addElement((long)depth);
		endDepths.addElement((long)depth);
		handler = newHandler;
	}
	
	/**
	 * Restarts depth counting at targetDepth. For example, at depth 3, pushContextAt(h, 0) stores
	 * 3 and 0 and sets depth to 0; popping at depth 0 gives 0 - 0 + 3 = 3.
	 */
	public void pushContextAt(JsonHandler newHandler, int targetDepth) {
		handlers.addElement(newHandler);
		startDepths.addElement((long)depth);
		endDepths.addElement((long)targetDepth);
		depth = (int)targetDepth;
		handler = newHandler;
	}
	
	/**
	 * Returns false for null or empty text, for a false callback, for a syntax error, or for any
	 * other exception, since result is then never set. Only the first top-level value is read.
	 */
	public boolean parse(String content) {
		if (content == null) {
			return false;
		}
		boolean result = false;
		int size = content.length();
		if (size == 0) {
			return false;
		}
		try {
			// One spare char: JsonScanner writes a terminator after a number's last char.
			char[] contentChars = java.util.Arrays.copyOf(content.toCharArray(), size + 1);
			lexer.input = contentChars;
			lexer.position = 0;
			lexer.length = size;
			lexer.token.buffer = contentChars;
			scanner.buffer = contentChars;
			result = parseValue();
		} catch(JsonParseException err) {
			result = false;
		} catch(Exception err) {
			
		}
		return result;
	}
	
	/**
	 * Advances until a token of type 1 appears and always returns false; level is not consulted.
	 */
	public final boolean skipRemaining(int level) {
		do {
			lexer.nextToken();
		} while (token.type != 1);
		return false;
	}
	
	/**
	 * Points the scanner at the current token's span and clears resolved, so the value is decoded
	 * only when a handler reads it.
	 */
	public final void markValue(int type) {
		scanner.resolved = false;
		scanner.start = token.start;
		scanner.end = token.end;
		scanner.tokenType = type;
	}
	
	/**
	 * The throw unwinds every nested parseValue call up to parse, so the return after it is never
	 * reached.
	 */
	public boolean emitScalar(JsonScanner value) 
		throws Exception {
		if (!handler.onValue(depth, value)) {
			throwParseError();
			return true;
		}
		return true;
	}
	
	/**
	 * The stack must not be empty. The handler falls back to the entry beneath, or to null when
	 * the last one is removed, and depth is shifted by that entry's start mark minus its end mark.
	 */
	public void popContext() {
		int top = handlers.size();
		handlers.removeElementAt(top - 1);
		Long beginMark = (Long)startDepths.elementAt(top - 1);
		Long endMark = (Long)endDepths.elementAt(top - 1);
		startDepths.removeElementAt(top - 1);
		endDepths.removeElementAt(top - 1);
		handler = 
			((top - 1 > 0) ? 
				(JsonHandler)handlers.lastElement() : null);
		depth = (int)(depth - endMark + beginMark);
	}
	
	/**
	 * depth drops only after endObject returns, so the handler gets the level it saw in
	 * startObject.
	 */
	public boolean closeObject() throws Exception {
		if (!handler.endObject(depth)) {
			
			throwParseError();
			return true;
		}
		depth--;
		return true;
	}
	
	public boolean closeMember() throws Exception {
		if (!handler.endMember(depth)) {
			throwParseError();
			return true;
		}
		return true;
	}
	
	/**
	 * Array counterpart of closeObject, with the same depth order.
	 */
	public boolean closeArray() throws Exception {
		if (!handler.endArray(depth)) {
			
			throwParseError();
			return true;
		}
		depth--;
		return true;
	}
	
	/**
	 * Reads one value, recursing for members and elements, and on success leaves the lexer on the
	 * value's last token. Tokens of type 14 are skipped first.
	 */
	public final boolean parseValue() throws Exception {
		do {
			lexer.nextToken();
		} while (token.type == 14);
		switch (token.type) {
		case 2:
			depth++;
			if (!handler.startObject(depth)) {
				
				throwParseError();
			}
			while (lexer.nextToken()) {
				boolean hasToken = true;
				while ((token.type == 14) && hasToken) {
					hasToken = lexer.nextToken();
				}
				if (!hasToken) {
					closeObject();
					break;
				}
				// Type 3 closes the object. This covers an empty object and also a list that ends
				// right after a separator, so {"a":1,} parses.
				if (token.type == 3) {
					closeObject();
					return true;
				}
				if (token.type != 6) {
					closeObject();
					break;
				}
				// The key's escapes are resolved in place in the shared buffer.
				markValue(4);
				String keyValue = 
					scanner.readString(true);
				if (!handler.onKey(depth, keyValue)) {
					
					throwParseError();
				}
				// A type 13 token must follow the key directly.
				if (!lexer.nextToken() || 
					(token.type != 13)) {
					
					closeMember();
					closeObject();
					
					StringUtils.trace("Missing ':' after object member name");
					// handler can be null here because closeObject may pop the context; the cast
					// requires any handler reaching this path to extend NoOpJsonHandler.
					if (handler != null) {
						((NoOpJsonHandler)handler).acceptKey("Missing ':' after object member name");
					}
					skipRemaining(3);
					return false;
				}
				
				if (!parseValue()) {
					closeMember();
					closeObject();
					skipRemaining(3);
					return false;
				}
				// After a value, 3, 12 or 14 may follow. Once the 14s are skipped, 3 closes the
				// object and anything else continues with the next member, where a non-key token
				// ends the loop with an error.
				if (lexer.nextToken() && 
					((token.type == 3) || (token.type == 12) || (token.type == 14))) {
					boolean hasMore = true;
					while ((token.type == 14) && hasMore) {
						hasMore = lexer.nextToken();
					}
					if (token.type == 3) {
						closeMember();
						closeObject();
						return true;
					}
					closeMember();
					continue;
				}
				closeMember();
				closeObject();
				
				StringUtils.trace("Missing ',' or '}' in object declaration");
				if (handler != null) {
					((NoOpJsonHandler)handler).acceptKey("Missing ',' or '}' in object declaration");
				}
				skipRemaining(3);
				return false;
			}
			
			// Reached when the input runs out, or when a member starts with a token other than
			// type 6.
			StringUtils.trace("Missing '}' or object member name");
			if (handler != null) {
				((NoOpJsonHandler)handler).acceptKey("Missing '}' or object member name");
			}
			skipRemaining(3);
			return false;
		case 4:
			depth++;
			if (!handler.startArray(depth)) {
				
				throwParseError();
			}
			// The raw input is peeked so that an empty array is recognised before parseValue,
			// which would treat the closing token as a syntax error.
			lexer.skipWhitespace();
			if (lexer.input[lexer.position] == ']') {
				
				lexer.nextToken();
				closeArray();
				return true;
			}
			// Example: [1,] reads 1 and then 12, and the next parseValue meets type 5, so the
			// array fails.
			do {
				if (!parseValue()) {
					
					closeArray();
					skipRemaining(5);
					return false;
				}
				boolean hasToken = lexer.nextToken();
				while ((token.type == 14) && hasToken) {
					hasToken = lexer.nextToken();
				}
				if (!hasToken || 
					((token.type != 12) && (token.type != 5))) {
					
					closeArray();
					
					StringUtils.trace("Missing ',' or ']' in array declaration");
					if (handler != null) {
						((NoOpJsonHandler)handler).acceptKey("Missing ',' or ']' in array declaration");
					}
					skipRemaining(5);
					return false;
				}
			} while (token.type != 5);
			closeArray();
			return true;
		// Literal tokens fill the scanner directly: booleans use scanner type 1, and type 11 uses
		// scanner type 5 with no payload.
		case 9:
			scanner.tokenType = 1;
			scanner.booleanValue = true;
			emitScalar(scanner);
			break;
		case 10:
			scanner.tokenType = 1;
			scanner.booleanValue = false;
			emitScalar(scanner);
			break;
		case 11:
			scanner.tokenType = 5;
			emitScalar(scanner);
			break;
		// The scanner reads token 8 as a double (type 3), token 7 as a long (type 2) and token 6
		// as a string (type 4).
		case 8:
			markValue(3);
			emitScalar(scanner);
			break;
		case 7:
			markValue(2);
			emitScalar(scanner);
			break;
		case 6:
			markValue(4);
			emitScalar(scanner);
			break;
		// Any other token, including a closing one, is a syntax error; here nothing is skipped,
		// and the calling container does that.
		default:
			StringUtils.trace("Syntax error: value, object or array expected.");
			if (handler != null) {
				((NoOpJsonHandler)handler).acceptKey("Syntax error: value, object or array expected.");
			}
			return false;
		}
		return true;
	}
	
	public static class JsonParseException extends Exception {
		public JsonParseException() {
		}
	}
}
