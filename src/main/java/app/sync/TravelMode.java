package app.sync;

import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.Filter;
import app.location.api.Handler2;
import app.location.api.RuleFilter;

public class TravelMode
implements Filter, Handler2 {
		public int mode;
		public RuleFilter settings;
		public TravelMode() {}
		public TravelMode(int mode, RuleFilter settings) {
			this.mode = mode;
			this.settings = settings;
		}
		/**
		 * Each mode accepts a short and a long name, compared case-sensitively. An empty or
		 * unrecognised name gives 0.
		 */
		public static int modeFromName(String name) {
			if (StringUtils.isEmpty(name)) { return 0; }
			if (name.equals("drive") || name.equals("driving")) { return 1; }
			if (name.equals("cycle") || name.equals("bicycling")) { return 2; }
			if (name.equals("walk") || name.equals("walking")) { return 3; }
			if (name.equals("airline")) { return 4; }
			return 0;
		}
		@Override
		public void writeTo(RuleFilter m, int priority) {
			StringUtils.trace("type");
			((JsonValue) m).putLong("type", mode);
			// Settings are attached only when the filter already has a members map.
			if (settings != null && (((JsonValue) m).members!=null)) {
				((JsonValue) m).members.put("settings", settings);
			}
		}
		@Override
		public void readFrom(RuleFilter m) {
			// Read under the key writeTo uses.
			StringUtils.trace("type");
			mode = (int)((JsonValue) m).getLong("type");
			settings = ((JsonValue) m).getElement("settings");
		}

		@Override
		public boolean accept(Component o) {
			TravelMode f = (TravelMode)o;
			if (f == null) { return false; }
			if (mode != f.mode) { return false; }
			if (settings == null) {
				if (f.settings != null) { return false; }
			} else {
				if (f.settings == null || !settings.accept(f.settings)) {
					return false;
				}
			}
			return true;
		}
	}
