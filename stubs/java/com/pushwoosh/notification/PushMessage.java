// Stand-in for the Pushwoosh SDK's com.pushwoosh.notification.PushMessage (the push service cannot be had here).
package com.pushwoosh.notification;

import org.json.JSONObject;

/**
 * A received push: its payload as JSON ("title", "l" for a URL, "u" for custom data, "silent").
 */
public class PushMessage {
	private final JSONObject payload;

	public PushMessage(JSONObject payload) {
		this.payload = payload;
	}

	public boolean isSilent() {
		return payload.optBoolean("silent");
	}

	public String getCustomData() {
		return payload.has("u") ? payload.optString("u") : null;
	}

	public JSONObject toJson() {
		return payload;
	}
}
