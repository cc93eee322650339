/*
 * Builds a JsonValue tree from parser callbacks. Each object or array is pushed on containers as
 * it opens, and the first becomes root. A finished container joins an array parent in its end
 * callback, or an object parent in endMember under its key. keys and valueSlots track open
 * members, and a scalar stored directly marks its slot so that endMember doesn't overwrite it.
 * When a container at targetDepth ends, or a member ends with no key open, the builder pops itself
 * off the JsonParser stack.
 */
package app.gogo.session.json;

import app.device.SortableVector;
import app.location.api.RuleFilter;
import app.sync.JsonValue;

public class JsonTreeBuilder extends NoOpJsonHandler {
	public JsonSource parser;
	/**
	 * The end level at which this builder pops itself off the parser.
	 */
	public int targetDepth;
	public SortableVector<RuleFilter> containers;
	public RuleFilter root;
	public RuleFilter current;
	public RuleFilter previous;
	public SortableVector<String> keys;
	/**
	 * One placeholder per open key; its flag becomes true once onValue has stored a scalar for
	 * that key.
	 */
	public SortableVector<RuleFilter> valueSlots;
	
	public JsonTreeBuilder(JsonSource parserObj, int depth) {
		parser = parserObj;
		targetDepth = depth;
		containers = new SortableVector<RuleFilter>();
		root = null;
		current = null;
		previous = null;
		keys = new SortableVector<String>();
		valueSlots = new SortableVector<RuleFilter>();
	}
	
	public boolean startObject(int currentDepth) {
		current = new JsonValue(2);
		containers.addElement(current);
		if (root == null) {
			root = current;
		}
		return true;
	};
	
	public boolean startArray(int currentDepth) {
		current = new JsonValue(1);
		containers.addElement(current);
		if (root == null) {
			root = current;
		}
		return true;
	};
	
	/**
	 * With targetDepth 1 and {"a":[{}]}: the inner object ends at 3 and is appended to the array;
	 * the array ends at 2 and stays in previous; endMember stores it under a; the outer object
	 * ends at 1, containers is empty, and the builder pops.
	 */
	public boolean endObject(int indentation) {
		previous = current;
		containers.removeElementAt(containers.size() - 1);
		if (containers.size() > 0) {
			current = (RuleFilter)containers.lastElement();
		} else {
			current = null;
		}
		if ((current != null) &&
			(((JsonValue)current).type == 1)) {
			((JsonValue)current).addElement(previous);
		}
		if (targetDepth == indentation) {
			((JsonParser)parser).popContext();
		}
		return true;
	}
	
	public boolean endArray(int indentation) {
		previous = current;
		containers.removeElementAt(containers.size() - 1);
		if (containers.size() > 0) {
			current = (RuleFilter)containers.lastElement();
		} else {
			current = null;
		}
		if ((current != null) && 
			(((JsonValue)current).type == 1)) {
			((JsonValue)current).addElement(previous);
		}
		if (targetDepth == indentation) {
			((JsonParser)parser).popContext();
		}
		return true;
	}
	
	public boolean onKey(int nestingLevel, String keyValue) {
		keys.addElement(new String(keyValue.toCharArray()));
		valueSlots.addElement(new JsonValue(false));
		return true;
	};
	
	public boolean onValue(int currentDepth, JsonScanner value) {
		RuleFilter next;
		switch (value.tokenType) {
			case 1:
				next = 
					new JsonValue(value.booleanValue);
				break;
			case 5:
				next = new JsonValue();
				break;
			case 3:
				next = 
					new JsonValue(value.getDouble());
				break;
			case 2:
				next = 
					new JsonValue(value.getLong());
				break;
			case 4:
				next = 
					new JsonValue(value.readStringCopy(false));
				break;
			default:
				next = new JsonValue();
		}
		// With no container open, the scalar waits in current until endMember makes it root.
		if (root == null) {
			current = next;
		} else if (((JsonValue)current).type == 1) {
			if (((JsonValue)current).elements != null) {
				((JsonValue)current).elements.addElement(next);
			}
		} else if (((JsonValue)current).type == 2) {
			String key = (String)keys.lastElement();
			((JsonValue)current).putValue(key, next);
			RuleFilter placeHolder = (RuleFilter)valueSlots.lastElement();
			((JsonValue)placeHolder).type = 16;
			((JsonValue)placeHolder).flag = true;
			((JsonValue)placeHolder).text = null;
			((JsonValue)placeHolder).elements = null;
			((JsonValue)placeHolder).members = null;
		}
		return true;
	}
	
	/**
	 * A lone scalar becomes root and pops the context; no open key pops the context; otherwise
	 * previous is stored unless a scalar already filled the slot, then the key and the slot are
	 * dropped.
	 */
	public boolean endMember(int nestingLevel) {
		if (root == null) {
			
			root = current;
			((JsonParser)parser).popContext();
			return true;
		} else {
			int count = valueSlots.size();
			if (count == 0) {
				
				((JsonParser)parser).popContext();
			} else {
				if (!((JsonValue)valueSlots.lastElement()).flag) {
					((JsonValue)current).putValue(
						(String)keys.lastElement(), 
						previous);
				}
				keys.removeElementAt(keys.size() - 1);
				valueSlots.removeElementAt(count - 1);
			}
		}
		return true;
	}
}
