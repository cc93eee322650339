/*
 * Callbacks that JsonParser fires with the nesting level; any false return makes the whole parse
 * fail.
 */
package app.gogo.session.json;

import app.location.api.Component;

public interface JsonHandler extends Component {
	boolean onValue(int level, JsonScanner scanner);
	boolean onKey(int level, String key);
	boolean endObject(int level);
	boolean endMember(int level);
	boolean startObject(int level);
	boolean endArray(int level);
	boolean startArray(int level);
}
