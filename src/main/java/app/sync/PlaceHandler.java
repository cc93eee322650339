package app.sync;

import app.device.SortableVector;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;

/**
 * Collects one place per type-3 object into the shared places list, and pops the parser context
 * when the type-2 array ends.
 */
public class PlaceHandler extends ResponseHolder {
	public InviteContext place;
	public SortableVector<InviteContext> places;
	public PlaceHandler(JsonSource callback, SortableVector<InviteContext> places) {
		super();
		this.callback = callback;
		this.places = places;
	}
	@Override
	public boolean onValue(int type, JsonScanner parser) {
		// Relies on startObject having created place. Keys other than these four are skipped.
		switch (type) {
			case 3:
				if (message.equals("type")) {
					((ShareTarget) place).type = ShareTarget.parseChannel(parser.readString(true));
				} else if (message.equals("subtype")) {
					((ShareTarget) place).subtype = parser.readStringCopy(false);
				} else if (message.equals("name")) {
					((ShareTarget) place).name = parser.readStringCopy(false);
				} else if (message.equals("address")) {
					((ShareTarget) place).address = parser.readStringCopy(false);
				}
				break;
		}
		return true;
	}
	@Override
	public boolean endObject(int type) {
		if (type == 3) {
			// The finished place is appended and released, so each object yields exactly one
			// entry.
			places.addElement(place);
			place = null;
		}
		return true;
	}
	@Override
	public boolean startObject(int type) {
		if (type == 3) {
			place = new ShareTarget();
		}
		return true;
	}
	@Override
	public boolean endArray(int type) {
		if (type == 2) {
			((JsonParser)callback).popContext();
		}
		return true;
	}
}
