// Stand-in for the Pushwoosh SDK's com.pushwoosh.notification.NotificationServiceExtension (the push
// service cannot be had here). The app names its subclass in the manifest; whoever receives a push
// creates it and calls onMessageReceived, and startActivityForPushMessage when the push is tapped.
package com.pushwoosh.notification;

import android.app.ActivityManager;
import android.content.Context;

import com.pushwoosh.Pushwoosh;

import java.util.List;

public abstract class NotificationServiceExtension {
	public boolean onMessageReceived(PushMessage message) {
		return false;
	}

	public void startActivityForPushMessage(PushMessage message) {
	}

	public Context getApplicationContext() {
		return Pushwoosh.applicationContext();
	}

	public boolean isAppOnForeground() {
		ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.pid == android.os.Process.myPid()) {
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}
