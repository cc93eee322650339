// Stand-in for the Pushwoosh SDK's com.pushwoosh.tags.Tags (the push service cannot be had here).
package com.pushwoosh.tags;

import java.util.Collections;

public class Tags {
	public static TagsBundle intTag(String name, int value) {
		return new TagsBundle(Collections.<String, Object>singletonMap(name, value));
	}
}
