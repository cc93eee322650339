/*
 * Keeps a most-recent-first list of distinct message strings. The list is loaded lazily from the
 * storage unit on the first added message and saved as a "msgs" JSON array. A new message is
 * inserted at the front and a known one is moved there, each followed by a save, unless it is
 * already first.
 */
package app.sync;

import app.device.ContextHolder;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.RuleFilter;
import java.util.Vector;

public class RecentMessages implements Component
{
	public ContextHolder store;
	public StorageUnit cache;
	public String name;
	public SortableVector<String> messages;

	public RecentMessages()
	{
		this.cache = new StorageUnit();
	}

	public void saveMessages()
	{
		JsonValue root = new JsonValue(2);
		int count = this.messages.size();
		// At most the 128 most recent entries are written. Older entries stay in memory but are
		// not saved.
		if (count > 128)
		{
			count = 128;
		}
		JsonValue msgs = new JsonValue(1);
		for (int i = 0; i < count; ++i)
		{
			String msg = this.messages.elementAt(i);
			Vector elements = msgs.elements;
			if (elements != null)
			{
				elements.addElement(new JsonValue(msg));
			}
		}
		StringUtils.log("msgs");
		root.putValue("msgs", msgs);
		StorageUnit cache = this.cache;
		if (cache.storage != null)
		{
			StorageUnit.saveTo(cache.storage, cache.key, root);
		}
	}

	public void addMessage(String msg)
	{
		if (StringUtils.isEmpty(msg)) {
			return;
		}
		// Storage is read only once, on the first non-empty message. A missing root leaves the
		// list empty.
		if (this.messages == null)
		{
			this.messages = new SortableVector<String>();
			RuleFilter root = this.cache.load();
			if (root != null)
			{
				this.messages.removeAllElements();
				StringUtils.log("msgs");
				RuleFilter msgs = ((JsonValue)root).getElement("msgs");
				if (msgs != null)
				{
					JsonValue array = (JsonValue)msgs;
					int count = array.size();
					for (int i = 0; i < count; ++i)
					{
						String message = array.getStringAt(i);
						this.messages.addElement(message);
					}
				}
			}
		}
		boolean replace = false;
		int size = this.messages.size();
		for (int i = 0; i < size; ++i)
		{
			String existing = this.messages.elementAt(i);
			if (existing.equals(msg))
			{
				replace = true;
				// A match already at index 0 changes nothing and skips the save. Example: with [b,
				// a], adding a gives [a, b] and saves.
				if (i != 0) {
					this.messages.removeElementAt(i);
					this.messages.insertElementAt(existing, 0);
					this.saveMessages();
				}
				break;
			}
		}
		if (!replace)
		{
			this.messages.insertElementAt(msg, 0);
			this.saveMessages();
		}
	}

	public void start() {
	}
}
