/*
 * Lexer's current token: its type code and its start and end span (end exclusive) in buffer.
 */
package app.gogo.session.json;

import app.location.api.Component;

public class JsonToken implements Component {
	public int type;
	public int start;
	public int end;
	public char[] buffer;
}
