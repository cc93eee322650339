// Stand-in for Google Analytics v4's com.google.android.gms.analytics.Tracker (an analytics service
// is not rebuilt here): it keeps the fields set on it and drops each hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> fields = new HashMap<>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
	}
}
