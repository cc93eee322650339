// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics (an analytics
// service is not rebuilt here): it keeps the collection switch and the current screen, and sends
// nothing anywhere.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {
	private static FirebaseAnalytics instance;
	private boolean collectionEnabled = true;
	private String currentScreen;

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		if (collectionEnabled) {
			currentScreen = screenName;
		}
	}

	public void logEvent(String name, Bundle params) {
	}
}
