/*
 * Sets up process-wide state when the app process starts and keeps it in static fields that the
 * rest of the app reads. onCreate reads resources and preferences and registers a network
 * callback. On API 26 and later it creates two notification channels. It resets preferences when
 * the stored version code differs, parses the saved configuration, builds the ResortMap and
 * AsyncLoader, and starts push and analytics. The static helpers for the spinner, alerts,
 * notifications, resource lookup and tracking read those fields, so they need onCreate to have
 * run, and the UI helpers also need mainActivity to be set. ForegroundTracker counts started
 * activities and calls onActivityChanged, after a 2-second delay, only when the app moves between
 * foreground and background.
 */
package com.welriria.app;

import app.plist.Dictionary;
import app.plist.Value;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pushwoosh.Pushwoosh;
import com.welriria.activity.EmptyViewController;
import com.welriria.activity.MessageDialogController;
import com.welriria.core.RTLocationWorker;

import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.common.drawable.RawIds;
import app.drawable.StringIds;
import app.base.BaseActivity;
import app.detail.SpinnerFragment;
import app.data.ActivitiesManager;
import app.data.CamsManager;
import app.data.ConditionsManager;
import app.data.ContactsManager;
import app.data.DealsManager;
import app.data.LiftStatus;
import app.data.LocationTracker;
import app.data.TrackLogManager;
import app.data.PhotoManager;
import app.data.Prefs;
import app.data.SyncStore;
import app.data.Resort;
import app.data.ResortMap;
import app.data.NetworkStateRunnable;
import app.data.TrailStatus;
import app.data.TwitterState;
import app.data.StoreManager;
import app.data.EventLoader;
import app.data.AppUtils;
import app.data.AsyncLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Because it implements Configuration.Provider, WorkManager takes its configuration from this
 * Application when it initializes on demand.
 */
public class TappedApp extends Application implements Configuration.Provider
{
	/**
	 * This handler is bound to the main looper, so runnables posted through it run on the UI
	 * thread whichever thread posts them.
	 */
	public static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * WorkManager (RTWorker, RTLocationWorker) starts on first use. Work runs in the app's own
	 * process, which is named after the package.
	 */
	@Override
	public Configuration getWorkManagerConfiguration()
	{
		return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
	}

	/**
	 * Stays NO_RESORT until onCreate replaces it with the constant named by the app_enum string
	 * resource.
	 */
	public static Resort resortType = Resort.NO_RESORT;
	
	public static Context appContext;
	/**
	 * Set and cleared by ForegroundTracker for any BaseActivity; while it is null, showAlert and
	 * toggleSpinner do nothing and network changes are not delivered.
	 */
	public static BaseActivity mainActivity;
	/**
	 * Written only by onActivityChanged, so it holds the activity seen when the delayed foreground
	 * check last reported a change, or null once the app was judged to be in the background.
	 */
	public static Activity currentActivity;
	/**
	 * Non-null exactly while toggleSpinner has added a spinner and not yet removed it, which keeps
	 * a second spinner from being added.
	 */
	public static Fragment spinnerFragment;

	/**
	 * Parsed from a preference string in onCreate; it falls back to an empty Dictionary when
	 * parsing fails.
	 */
	public static Dictionary configuration;

	public static SyncStore dataStore;
	public static AsyncLoader sessionData;

	public static ResortMap resort;

	public static File filesDir;

	public static String urlScheme = "";
	public static String appName = "";
	public static String versionName = "";
	public static String packageName = "";
	public static int versionCode;
	public static boolean isDebuggable;
	public static boolean isNoTelephony;
	public static boolean hasGps;
	/**
	 * Set the first time the local-push branch of onActivityChanged runs for the main activity, so
	 * that branch runs at most once per process.
	 */
	public static boolean localPushInitialized;
	public static boolean startupFlag;
	public static boolean ignoreFloor;
	public static float displayDensity;

	static public ConnectivityManager connectivityManager;
	/**
	 * Both callbacks hand a NetworkStateRunnable to the UI thread, carrying this callback and true
	 * for available or false for lost; nothing is posted while mainActivity is null, so those
	 * changes are dropped.
	 */
	public static ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
	{
		@Override
		public void onAvailable(Network network)
		{
			if (mainActivity != null) mainActivity.runOnUiThread(new NetworkStateRunnable(this, true));
		}
		@Override
		public void onLost(Network network)
		{
			if (mainActivity != null) mainActivity.runOnUiThread(new NetworkStateRunnable(this, false));
		}
	};

	// [ANALYTICS]
	public static FirebaseAnalytics firebaseAnalytics;
	public static Tracker analyticsTracker;

	public static LocalBroadcastManager localBroadcastManager;

	/**
	 * sendBroadcastSync delivers the intent to matching local receivers on the calling thread
	 * before it returns. It needs onCreate to have set localBroadcastManager. The number travels
	 * as "noteIndex", and the callers in this class pass -1.
	 */
	public static void sendNoteBroadcast(String notification, int number)
	{
		final Intent intent = new Intent();

		intent.setAction(notification);
		intent.putExtra("noteIndex", number);
		localBroadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * getActiveNetworkInfo returns null when there is no default network, so true only means some
	 * network is active, not that it reaches the internet.
	 */
	public static boolean isNetworkAvailable()
	{
		return connectivityManager.getActiveNetworkInfo() != null;
	}

	/**
	 * Resets preferences and reloads each data manager in a fixed order, creating those reached
	 * through a public instance field when it is null. sessionData must already exist, since
	 * onCreate creates it, and TrackLogManager.instance must be non-null. At the end, receivers of
	 * logsUpdatedAction are notified synchronously and the refresh interval is set to 0.
	 */
	public static void initSingletons()
	{
		Prefs.resetPrefs();
		TappedApp.sessionData.clearCache();
		TrailStatus.getInstance().loadTrails();
		EventLoader.getInstance().loadCachedEvents();
		if (DealsManager.instance == null)
		{
			DealsManager.instance = new DealsManager();
		}
		DealsManager.instance.loadDeals();
		ConditionsManager.getInstance().loadConfig();
		LiftStatus.getInstance().load();
		CamsManager.getInstance().initialize();
		if (PhotoManager.instance == null)
		{
			PhotoManager.instance = new PhotoManager();
		}
		PhotoManager.instance.loadPhotoData();
		if (ActivitiesManager.instance == null)
		{
			ActivitiesManager.instance = new ActivitiesManager();
		}
		ActivitiesManager.instance.initialize();
		StoreManager.getInstance().loadStore();
		ContactsManager.getInstance().invalidateCache();
		if (TwitterState.instance == null)
		{
			TwitterState.instance = new TwitterState();
		}
		TwitterState.instance.touch();
		LocationTracker.getInstance().setModeFlags(31);
		// Stores whole seconds since the epoch as an int; for example, 1,700,000,000,000 ms
		// becomes 1,700,000,000, which fits while seconds stay below 2,147,483,647.
		Prefs.setInt("seasonCheckDate", (int)(System.currentTimeMillis() / 1000));
		TrackLogManager n = TrackLogManager.instance;
		n.reset(true);
		n.updateSeasons();
		TappedApp.sendNoteBroadcast(TrackLogManager.logsUpdatedAction, -1);
		AppUtils.setRefreshInterval(0);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();
		localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registered before any activity exists, so callbacks that arrive before mainActivity is
		// set are dropped by the null check.
		connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
		displayDensity = getResources().getDisplayMetrics().density;
		String resortTypeName = getString(StringIds.app_enum);
		// valueOf throws IllegalArgumentException if the resource names no Resort constant, which
		// would stop startup here.
		resortType = Resort.valueOf(resortTypeName);
		urlScheme = getString(StringIds.app_urlScheme);

		Prefs.applyDefaults(appContext);

		// Runs on every launch while cloudFirstRun is still unset, forcing forbidGoogleDrive to
		// true each time.
		if (!Prefs.getFlag("cloudFirstRun"))
		{
			Prefs.setFlag("forbidGoogleDrive", true);
		}
		
		AppUtils.unitsPreference = Prefs.isEnabled("pref_units");
		// Wraps the raw style text in an XML style element and appends ";" after the loaded text;
		// cellStyle below is built the same way.
		AppUtils.mainStyle = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><style>" +
			AppUtils.loadStyle(RawIds.rtmain) + ";</style>";
		AppUtils.cellStyle = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><style>" +
			AppUtils.loadStyle(RawIds.webcell) + ";</style>";

		packageName = getPackageName();
		filesDir = getFilesDir();

		PackageManager pm = getPackageManager();
		hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		isNoTelephony = !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		// If the lookup fails, pi stays null and versionCode keeps its default of 0.
		PackageInfo pi = null;
		try
		{
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			pi = pm.getPackageInfo(packageName, 0);
			isDebuggable = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
			versionName = pi.versionName;
			versionCode = pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// After this branch, the version check below compares the stored versionNumber against
			// 0.
			versionName = "Unknown";
			isDebuggable = false;
		}

		// Channels exist only on API 26 and later. The "_off" channel is high importance with
		// vibration; the "_on" channel is low importance. showNotification posts to the "_off"
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel offChannel = new NotificationChannel(
				packageName + "_off", "Tracking Off",
				NotificationManager.IMPORTANCE_HIGH);
			offChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			offChannel.enableVibration(true);
			notificationManager.createNotificationChannel(offChannel);
			NotificationChannel onChannel = new NotificationChannel(
				packageName + "_on", "Tracking On",
				NotificationManager.IMPORTANCE_LOW);
			onChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			notificationManager.createNotificationChannel(onChannel);
		}
		
		{
			// Any difference from the stored value resets preferences, not only an increase: a
			// downgrade does it too. The new code and the update time in seconds are then stored,
			// and declinedToRate is cleared.
			int currentVersion = Prefs.getIntPref("versionNumber");
			if (currentVersion != versionCode)
			{
				// App has been updated! Reset user prefs and stores.
				Prefs.resetPrefs();
				Prefs.setInt("versionNumber", versionCode);
				Prefs.setInt("updateCheckDate", (int)(System.currentTimeMillis() / 1000));
				Prefs.prefs.edit().remove("declinedToRate").apply();
				// getFlag is false both when the key is unset and when the user refused. Removing
				// the key makes Prefs.prefs.contains fail, so onActivityChanged asks again. A user
				// who accepted keeps true and is not asked.
				if (!Prefs.getFlag("localPushOK"))
				{
					// reset the permission flag
					Prefs.prefs.edit().remove("localPushOK").apply();
				}
				ResortMap.seedSeasonPref = true;
			}
		}

		try
		{
			// The stored string is converted with the platform default charset and parsed. Any
			// exception, such as a ClassCastException when the root is not a dictionary, leaves an
			// empty Dictionary.
			configuration = (Dictionary)
				Value.parse(Prefs.getString("configurationDictionary").getBytes());
		}
		catch (Exception e)
		{
			configuration = new Dictionary();
		}

		// Created after preferences and configuration are ready; the analytics setup below reads
		// resort.resortData, so this has to come first.
		TappedApp.resort = new ResortMap();
		TappedApp.sessionData = new AsyncLoader();

		appName = getString(StringIds.app_name); // from app-specific resources

		ContactsManager.getInstance();

		// getTags answers asynchronously, and the lambda passes the result to storeTags when it
		// arrives; the call is skipped when registration left pushwoosh null.
		PushWooshManager pw = PushWooshManager.getInstance();
		pw.registerForPush();
		Pushwoosh pushwoosh = pw.pushwoosh;
		if (pushwoosh != null)
		{
			pushwoosh.getTags( // async
				(value) -> pw.storeTags(value));
		}

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Firebase collection and the classic tracker's opt-out both follow pref_analytics, so one
		// preference switches both.
		firebaseAnalytics.setAnalyticsCollectionEnabled(Prefs.isEnabled("pref_analytics"));
		GoogleAnalytics gat = GoogleAnalytics.getInstance(this);
		// key current tracker to resort name
		analyticsTracker = gat.newTracker(resort.resortData.getString("GATrackingID"));
		// Opting out also drops the hits not yet dispatched.
		gat.setAppOptOut(!Prefs.isEnabled("pref_analytics"));
		// Debuggable builds dispatch every 20 s; other builds every 2 * 60 * 60 = 7200 s.
		int dispatchInterval = TappedApp.isDebuggable ? 20 : 2 * 60 * 60; // 2 hours (sec)
		gat.setLocalDispatchPeriod(dispatchInterval);

		if (TappedApp.isDebuggable)
		{
			// In dry-run mode the library does not send hits to the servers, so debug sessions do
			// not reach the reports.
			gat.setDryRun(true);
		}

		AppUtils.setRefreshInterval(0);

		
		// With GPS disabled, runLogEnabled is cleared again on every launch.
		if (!LocationTracker.isGpsEnabled())
		{
			Prefs.setFlag("runLogEnabled", false);
		}

		// The inner instance is bound to this Application, which lets its delayed runnable call
		// onActivityChanged.
		registerActivityLifecycleCallbacks(this.new ForegroundTracker());
	}

	/**
	 * A non-null message shows the spinner and null hides it, but only while the main activity is
	 * also the current one. A new message while a spinner is already shown is ignored rather than
	 * replacing the text. commitAllowingStateLoss avoids an exception when the activity's state is
	 * already saved.
	 */
	public static void toggleSpinner(String message)
	{
		if (mainActivity != null && mainActivity == currentActivity)
		{
			FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
			
			if (message != null)
			{
				if (TappedApp.spinnerFragment == null)
				{
					Fragment fragment = new SpinnerFragment();
					Bundle args = new Bundle();
					fragment.setArguments(args);
					((SpinnerFragment)fragment).message = message;
					TappedApp.spinnerFragment = fragment;
					fragmentTransaction.setCustomAnimations(
						android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
					fragmentTransaction.add(Ids.spinnerContainer, fragment, "spinner");
					fragmentTransaction.commitAllowingStateLoss();
				}
			}
			else
			{
				if (TappedApp.spinnerFragment != null)
				{
					fragmentTransaction.remove(TappedApp.spinnerFragment);
					fragmentTransaction.commitAllowingStateLoss();
					TappedApp.spinnerFragment = null;
				}
			}
		}
	}
	
	/**
	 * Firebase gets a screen only when screenName is non-null, and an event only when event is
	 * non-null; the classic tracker always sets "&cd" and sends a screen view, even with a null
	 * name.
	 */
	public static void trackScreen(String screenName, String event, String reference)
	{
		if (screenName != null)
		{
			firebaseAnalytics.setCurrentScreen(mainActivity, screenName, screenName);
		}
		if (event != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("item_name", event);
			if (reference != null)
			{
				bundle.putString("item_variant", reference);
			}
			firebaseAnalytics.logEvent("select_content", bundle);
		}

		analyticsTracker.set("&cd", screenName);
		analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Does nothing without a main activity. An imageId of 0 or less falls back to the default
	 * alert icon. The dialog is not cancelable, so only OK closes it.
	 */
	public static void showAlert(int imageId, String title, String message)
	{
		BaseActivity activity = TappedApp.mainActivity;
		if (activity != null)
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

			alertBuilder.setTitle(title);
			alertBuilder.setCancelable(false);

			if (imageId <= 0) imageId = DrawableResources.ic_dialog_alert;
			alertBuilder.setIcon(imageId);

			DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			};
			alertBuilder.setNegativeButton("OK", buttonClick);

			if (message != null)
			{
				alertBuilder.setMessage(message);
			}
			alertBuilder.create().show();
		}
	}

	/**
	 * Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK. SINGLE_TOP
	 * delivers to an instance already on top instead of stacking another. Only non-null arguments
	 * become extras, so absent values arrive as missing keys.
	 */
	public static void showMessageDialog(String title, String message, String button1, String button2, String broadcast1, String broadcast2)
	{
		Intent intent = new Intent(appContext, MessageDialogController.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_SINGLE_TOP |
			Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		if (title != null) intent.putExtra("title", title);
		if (message != null) intent.putExtra("message", message);
		if (button1 != null) intent.putExtra("button1", button1);
		if (button2 != null) intent.putExtra("button2", button2);
		if (broadcast1 != null) intent.putExtra("broadcast1", broadcast1);
		if (broadcast2 != null) intent.putExtra("broadcast2", broadcast2);
		appContext.startActivity(intent);
	}

	/** notifications **/

	public static void showNotification(int notId, String tickerText, String title, String text, Intent intent)
	{
		// Reusing a notId replaces the notification already shown with that id. A null intent
		// opens EmptyViewController. Every PendingIntent uses request code 0, and FLAG_ONE_SHOT
		// lets it fire once.
		NotificationManager mNotificationManager = (NotificationManager)
			appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// On API 26 and later the notification goes to the "_off" channel created in onCreate;
			// before that, the id is null because channels do not exist.
			builder = new NotificationCompat.Builder(appContext, packageName + "_off");
		}
		else
		{
			builder = new NotificationCompat.Builder(appContext, (String)null);
		}

		builder.setSmallIcon(DrawableResources.ic_note);
		builder.setLargeIcon(TappedApp.loadBitmap(DrawableResources.ic_launcher));
		builder.setColor(resort.tintColor);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setTicker(tickerText);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setDefaults(3);
		builder.setAutoCancel(true);

		if (intent == null)
		{
			intent = new Intent(appContext, EmptyViewController.class);
		}
		builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent,
			PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
		mNotificationManager.notify(notId, builder.build());
	}

	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}
	
	/**
	 * getIdentifier returns 0 when no drawable has that name, and a null name returns 0 without a
	 * lookup.
	 */
	public static int getDrawableId(String name)
	{
	    return name == null ? 0 : appContext.getResources().getIdentifier(name, "drawable", TappedApp.packageName);
	}

	/**
	 * Yields null for an id of 0 or less, on OutOfMemoryError, or when decodeResource cannot
	 * decode, so callers such as setLargeIcon must accept null.
	 */
	public static Bitmap loadBitmap(int id)
	{
		if (id > 0)
		{
			try
			{
				return BitmapFactory.decodeResource(TappedApp.appContext.getResources(), id);
			}
			catch (OutOfMemoryError e)
			{
				// no action possible
			}
		}
		return null;
	}

	/**
	 * Uses id.toString() as a string-resource name. It returns the localized text if that resource
	 * exists, the name itself otherwise, and "" for null; for example, "welcome" with no such
	 * resource returns "welcome".
	 */
	public static String getStringResource(Object id)
	{
		if (id != null)
		{
			String name = id.toString();
			int idInt = appContext.getResources().getIdentifier(name, "string", packageName);
			return idInt != 0 ? appContext.getString(idInt) : name;
		}
		return "";
	}

	/**
	 * A null activity means the app went to the background: BrirotoManager tracking is switched
	 * off and suspended location tracking resumes in MODE_TRACKING. Otherwise tracking is switched
	 * on and the track is saved and reset before restoreSuspended. The local-push setup follows,
	 * and finally ".appToForeground" is broadcast.
	 */
	public void onActivityChanged(Activity activity)
	{
		currentActivity = activity;
		
		if (currentActivity == null)
		{
			BrirotoManager.getInstance().startTracking(false);
			LocationTracker.getInstance().resumeSuspended(LocationTracker.MODE_TRACKING);
			
		}
		else
		{
			BrirotoManager.getInstance().startTracking(true);
			LocationTracker.getInstance().saveAndResetTrack();
			LocationTracker.getInstance().restoreSuspended();

			// localPushInitialized is set at the end of this block even when no work is queued and
			// no dialog is shown.
			if (resort.resortData.getBoolean("localPushPermitted") && activity == mainActivity && !localPushInitialized)
			{
				if (Prefs.getFlag("localPushOK"))
				{
					Constraints.Builder constraintsBuilder = new Constraints.Builder();
					constraintsBuilder.setRequiresCharging(true);
					Constraints constraints = constraintsBuilder.build();

					// Runs every 6 hours, only while charging. KEEP leaves an already queued
					// request with the same unique name untouched, so later launches do not
					// restart its schedule.
					PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(RTLocationWorker.class, 6L, TimeUnit.HOURS);
					workBuilder.setConstraints(constraints);
					PeriodicWorkRequest locationWork = workBuilder.build();

					WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(RTLocationWorker.class.getName(),
						ExistingPeriodicWorkPolicy.KEEP, locationWork);
				}
				else if (!Prefs.prefs.contains("localPushOK"))
				{
					PushWooshManager pw = PushWooshManager.getInstance();
					boolean pushEnabled = (pw.pushwoosh != null && pw.registrationId != null);

					if (pushEnabled)
					{
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

						alertBuilder.setIcon(DrawableResources.ic_dialog_alert);
						alertBuilder.setTitle("Resort Notifications");
						String info = String.format("Would you like to receive special messages while you are at %s?", TappedApp.resort.getDisplayName());
						String disclaimer = " To receive these messages you must allow access to your location so that the app knows when you are at the resort.";
						alertBuilder.setMessage(info + disclaimer);

						alertBuilder.setIcon(DrawableResources.ic_launcher);
						alertBuilder.setCancelable(false);

						DialogInterface.OnClickListener yesButtonClick = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								// Yes stores whatever checkPermission(124) returns, so the flag
								// can end up false even after Yes.
								Prefs.setFlag("localPushOK", TappedApp.mainActivity.checkPermission(124));
							}
						};
						alertBuilder.setPositiveButton("Yes", yesButtonClick);

						DialogInterface.OnClickListener noButtonClick = new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								Prefs.setFlag("localPushOK", false);
								dialog.cancel();
							}
						};
						alertBuilder.setNegativeButton("No", noButtonClick);

						alertBuilder.create().show();
					}
				}
				localPushInitialized = true;
			}
			TappedApp.sendNoteBroadcast(".appToForeground", -1);
		}
	}

	public class ForegroundTracker implements Application.ActivityLifecycleCallbacks
	{
		public int startedCount = 0;  //Number of Activities that are in STARTED State (visible on Screen)

		public Activity visibleActivity;
		public Activity lastVisibleActivity;
		/**
		 * The no-argument Handler uses the looper of the constructing thread; onCreate builds this
		 * object on the main thread, so the delayed checks run there.
		 */
		public Handler delayHandler = new Handler();

		/**
		 * Consider leaving the app and returning within 2000 ms. The stop posts a check with
		 * visibleActivity null, and the start cancels it and posts one with the returned activity.
		 * When that check runs, both values are non-null, so nothing is reported.
		 */
		public Runnable dumpActivityVisibility = new Runnable()
		{
			@Override public void run()
			{
				// report only a change between foreground and background
				if ((visibleActivity != null && currentActivity == null)
					|| (visibleActivity == null && currentActivity != null))
				{
					onActivityChanged(visibleActivity);
					lastVisibleActivity = visibleActivity;
				}
			}
		};

		// Events are called in bad order!
		// Pause/Stop are called before new activity creates and starts
		// So need to wait them and reconcile the state

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
			// Every BaseActivity that is created becomes mainActivity, so the most recently
			// created one wins.
			if (activity instanceof BaseActivity)
			{
				// main activity is created
				mainActivity = (BaseActivity) activity;
			}
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
			// Clears mainActivity when any BaseActivity is destroyed, whichever instance it
			// currently holds.
			if (activity instanceof BaseActivity)
			{
				// main activity is destroyed
				mainActivity = null;
			}
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			Log.i(activity.getClass().getSimpleName(),"onPause()");
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
			if (activity instanceof BaseActivity)
			{
				// approx. when the main activity is hidden
				if (StoreManager.getInstance().storeTask != null)
				{
					StoreManager.StoreTask forLater = StoreManager.getInstance().storeTask;
					throw null;
				}
			}
		}

		@Override
		public void onActivityStarted(Activity activity)
		{
			// The post-increment compares the old count, so only the activity that raises it from
			// 0 to 1 schedules a check.
			if (startedCount++ == 0)
			{
				// Any new Activity in App becomes Visible
				delayHandler.removeCallbacks(dumpActivityVisibility);
				visibleActivity = activity;
				delayHandler.postDelayed(dumpActivityVisibility, 2000);
			}
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			// The pre-decrement compares the new count, so only the stop that brings it to 0
			// schedules a check with a null visible activity.
			if (--startedCount == 0)
			{
				// All activty in App invisible
				delayHandler.removeCallbacks(dumpActivityVisibility);
				visibleActivity = null;
				delayHandler.postDelayed(dumpActivityVisibility, 2000);
			}
		}
	}
}
