/*
 * Base handler that answers every structural callback with true and leaves onValue abstract;
 * acceptKey receives JsonParser's syntax-error messages and ignores them here.
 */
package app.gogo.session.json;

public abstract class NoOpJsonHandler implements JsonHandler {
	
	public boolean onKey(int level, String key) {
		return true;
	}
	public boolean acceptKey(String key) {
		return true;
	}
	
	public boolean endObject(int level) {
		return true;
	}	
	
	public boolean endMember(int level) {
		return true;
	}
	
	public boolean startObject(int level) {
		return true;
	}
	
	public boolean endArray(int level) {
		return true;
	}
	
	public boolean startArray(int level) {
		return true;
	}

}
