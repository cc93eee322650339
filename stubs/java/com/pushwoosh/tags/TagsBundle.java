// Stand-in for the Pushwoosh SDK's com.pushwoosh.tags.TagsBundle (the push service cannot be had here).
package com.pushwoosh.tags;

import java.util.HashMap;
import java.util.Map;

/** Named tag values of this device. */
public class TagsBundle {
	private final Map<String, Object> map = new HashMap<>();

	public TagsBundle(Map<String, Object> values) {
		map.putAll(values);
	}

	public Map<String, Object> getMap() {
		return new HashMap<>(map);
	}
}
