// Stand-in for the Pushwoosh SDK's com.pushwoosh.Pushwoosh (the push service cannot be had here).
// Registration gives a token made on this device, and tags are kept on this device; callbacks come
// later on the main thread, as the SDK's do.
package com.pushwoosh;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Pushwoosh {
	private static Pushwoosh instance;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Object> tags = new HashMap<>();
	private String appId;
	private String senderId;
	private String pushToken;

	public static synchronized Pushwoosh getInstance() {
		if (instance == null) {
			instance = new Pushwoosh();
		}
		return instance;
	}

	/** The application, as the SDK finds it on its own at start. */
	public static Context applicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public void registerForPushNotifications(final Callback<String, Exception> callback) {
		final Result<String, Exception> result;
		if (appId == null || appId.isEmpty() || senderId == null || senderId.isEmpty()) {
			result = new Result<>(null, new IllegalStateException("Pushwoosh app id or sender id is not set"));
		} else {
			if (pushToken == null) {
				pushToken = UUID.randomUUID().toString();
			}
			result = new Result<>(pushToken, null);
		}
		handler.post(() -> callback.process(result));
	}

	public void unregisterForPushNotifications() {
		pushToken = null;
	}

	public synchronized void getTags(final Callback<TagsBundle, Exception> callback) {
		final TagsBundle bundle = new TagsBundle(tags);
		handler.post(() -> callback.process(new Result<>(bundle, null)));
	}

	public synchronized void sendTags(TagsBundle bundle, final Callback<Void, Exception> callback) {
		tags.putAll(bundle.getMap());
		handler.post(() -> callback.process(new Result<Void, Exception>(null, null)));
	}
}
