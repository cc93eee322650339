/*
 * Base screen for the app's activities: it hosts one fragment container, a toolbar and its options
 * menu, and routes menu choices, configuration entries and broadcasts to fragments, intents or
 * dialogs. Fragments are shown through slide-animated transactions that go onto the back stack.
 * Each back-stack change re-derives orientation, hides the keyboard and rebuilds the menu. onStart
 * refreshes the remote configuration once a day and then runs at most one startup prompt: rating,
 * notice, season switch or address collection. Runtime permissions use request codes from 123
 * upward as indices into one table, and denials are remembered in Prefs to pick the next prompt.
 */
package app.base;

import app.plist.ObjectArray;
import app.plist.DateValue;
import app.plist.Dictionary;
import android.Manifest;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.firebase.ui.auth.IdpResponse;
import com.welriria.apis.WebViewController;
import com.welriria.app.PushWooshManager;
import com.welriria.app.TappedApp;

import androidx.appcompat.app.AlertDialog;

import app.drawable.DrawableResources;
import app.drawable.Ids;
import app.drawable.Menus;
import app.drawable.Styles;

import app.detail.AccessDialog;
import app.detail.PopupWebDialog;
import app.detail.SettingsFragment;

import app.data.AppUtils;
import app.data.ConditionsManager;
import app.data.ConfigurationCallback;
import app.data.ContactsManager;
import app.data.DateParser;
import app.data.DriveManager;
import app.data.DriveManager2;
import app.data.FirestoreManager;
import app.data.CloudSynchronizer;
import app.data.LocationTracker;
import app.data.Prefs;

import app.ui.controls.BarsHost;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Abstract base that subclasses extend for their layouts. It listens to its own back stack and
 * also acts as the LocationListener that receives the single fix used for emergency messages.
 */
public abstract class BaseActivity extends AppCompatActivity 
		implements FragmentManager.OnBackStackChangedListener, LocationListener
{
	/**
	 * Reacts to three broadcast actions, compared one after another, so an intent matching none of
	 * them is ignored.
	 */
	public class EventReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A settings change only restarts the activity when the stored season preference no
			// longer matches savedSeason; other preference edits leave the screen as it is.
			if (SettingsFragment.settingsChangedAction.equals(intent.getAction()))
			{
				// initSingletons runs before recreate so that the new activity instance is built
				// against the singletons of the newly chosen season.
				if (savedSeason != Prefs.getIntValue("pref_season"))
				{
					TappedApp.initSingletons();
					recreate();
				}
			}
			else if (PushWooshManager.showUrlAction.equals(intent.getAction()))
			{
				// The push URL is read from a static on PushWooshManager, so whichever URL was
				// stored last is the one opened.
				WebViewController browser = WebViewController.newInstance(PushWooshManager.lastPushUrl, TappedApp.appName);
				FragmentTransaction trans = fragmentManager.beginTransaction();
				trans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
						android.R.anim.slide_in_left, android.R.anim.slide_out_right);
				trans.addToBackStack(browser.getClass().getName());
				trans.replace(Ids.fragmentContainer, browser);
				// A broadcast can arrive after the activity state has been saved, when a plain
				// commit would throw; this commit is allowed to lose state instead.
				trans.commitAllowingStateLoss();
			}
			else if (ConditionsManager.conditionsUpdatedAction.equals(intent.getAction()))
			{
				// Both views are looked up on each broadcast, so the current layout must contain
				// fs_text1 and fs_text2 when this action is received.
				TextView textView1 = (TextView)findViewById(Ids.fs_text1);
				TextView textView2 = (TextView)findViewById(Ids.fs_text2);
				textView1.setText("Temp: " + ConditionsManager.getInstance().formatValue
						(ConditionsManager.getInstance().config.getString("currentTempKey")));
				if (!TappedApp.resort.summer)
				{
					textView2.setText("New Snow: " + ConditionsManager.getInstance().formatRange
							(ConditionsManager.getInstance().config.getString("newSnowKey"), 1.f));
				}
				else
				{
					textView2.setText(ConditionsManager.getInstance().getSummary());
				}
			}
		}
	}
	
	/**
	 * Support fragment manager, fetched once in onCreate; every transaction, back-stack query and
	 * dialog in this class goes through it.
	 */
	public FragmentManager fragmentManager;
	public ActionBar actionBar;
	public Toolbar toolbar;
	/**
	 * Season preference value compared by EventReceiver against "pref_season" to decide whether a
	 * settings change needs a restart.
	 */
	public int savedSeason;
	/**
	 * Configuration list whose items are Dictionary entries; fragmentAt indexes into it.
	 */
	public ObjectArray configItem;
	/**
	 * True while any fragment sits above the home screen, refreshed on every back-stack change.
	 */
	public boolean hasBackStack;
	public BroadcastReceiver receiver;
	/**
	 * Toolbar opacity from 0 to 1, taken from the alpha byte of the resort bar colour;
	 * cancelBarHide restores it.
	 */
	public float toolbarAlpha;
	/**
	 * Main-thread handler on which hideBarsTask is scheduled and from which cancelBarHide removes
	 * it.
	 */
	public Handler handler = new Handler();
	/**
	 * Filled with actions in onCreate for the EventReceiver.
	 */
	public IntentFilter filter = new IntentFilter();

	@Override
	public void onBackStackChanged()
	{
		// getBackStackEntryCount is 0 when only the home screen is showing, which leaves
		// hasBackStack false.
		hasBackStack = fragmentManager.getBackStackEntryCount() > 0;
		// A pushed page decides its own orientation through its "rotatable" argument; back at home
		// the screen is forced to portrait, except on devices without telephony, whose orientation
		// is then left as it was.
		if (hasBackStack)
		{
			Fragment frag = fragmentManager.findFragmentById(Ids.fragmentContainer);
			if (frag != null)
				lockOrientation(frag);
		}
		else if (!TappedApp.isNoTelephony)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Closing the keyboard here keeps a keyboard opened on a popped page from staying over the
		// page beneath.
		hideKeyboard();
		updateActionBar();
	}

	public void updateActionBar()
	{
		// The options menu differs between the home screen and the pages above it.
		invalidateOptionsMenu();
	}
	
	/**
	 * Subclasses call this while creating their options menu. It fills the version and name
	 * entries of the info submenu with runtime values and then tints every icon with no
	 * exclusions.
	 */
	public void buildMenu(Menu menu)
	{
		getMenuInflater().inflate(Menus.mainmenu, menu);
		MenuItem item = menu.findItem(Ids.menu_info);
		SubMenu info = item.getSubMenu();
		info.findItem(Ids.about_version).setTitle("Version: " + TappedApp.versionName);
		info.findItem(Ids.about_name).setTitle("Name: " + TappedApp.appName);
		// Only in summer is the help asset probed: opening and closing it proves it exists, and an
		// IOException removes the code help item so the menu never links to a missing page.
		if (TappedApp.resort.summer)
		{
			try
			{
				TappedApp.appContext.getAssets().open("help/summerCode.html").close();
			}
			catch (IOException e)
			{
				SubMenu help = menu.findItem(Ids.menu_help).getSubMenu();
				help.removeItem(Ids.help_code);
			}
		}
		tintMenuIcons(menu);
	}
	
	/**
	 * Returns true for each id handled here; any other id returns false so a subclass or the
	 * framework can deal with it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == Ids.menu_preferences)
		{
			showFragment(SettingsFragment.newInstance("preferences_main"));
			return true;
		}
		if (id == Ids.help_code || id == Ids.help_gps || id == Ids.help_guide || id == Ids.help_privacy)
		{
			// Maps the item to a help asset name: privacy gives "Privacy", code gives "summerCode"
			// or "Code" by season, GPS gives "GPS", and the guide gives "summerHowTo" or "HowTo".
			// For example, the guide in winter loads help/HowTo.html.
			String file = id == Ids.help_privacy ? "Privacy" : id == Ids.help_code ?
				TappedApp.resort.summer ? "summerCode" : "Code" : 
				id == Ids.help_gps ? "GPS" : TappedApp.resort.summer ? "summerHowTo" : "HowTo";
			WebViewController browser = WebViewController.newInstance("file:///android_asset/help/" + file + ".html", item.getTitle().toString());
			// newInstance is expected to have set an arguments bundle; the flag is added before
			// the fragment is shown so the help pages open without zoom.
			browser.getArguments().putBoolean("zoom", false);
			showFragment(browser);
			return true;
		}
		if (id == Ids.about_contact)
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@summitapps.example"});
			intent.putExtra(Intent.EXTRA_SUBJECT, "About " + TappedApp.appName + " V " + TappedApp.versionName + " [" + Build.MODEL + ", " + Build.VERSION.RELEASE + "]");
			startActivity(Intent.createChooser(intent, "Message To Summit Apps"));
			return true;
		}
		if (id == Ids.about_web)
		{
			WebViewController browser = WebViewController.newInstance("http://www.summitapps.example", "Summit Apps");
			showFragment(browser);
			return true;
		}
		if (id == Ids.about_recommend)
		{
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_TEXT, "Check out this application");
			intent.putExtra(Intent.EXTRA_SUBJECT, "About " + TappedApp.appName);
			startActivity(Intent.createChooser(intent, "About " + TappedApp.appName));
			return true;
		}
		// A market: URI needs an installed store app to resolve it. Without one, startActivity
		// throws, and the exception is swallowed so the tap simply does nothing.
		if (id == Ids.about_review)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + TappedApp.packageName));
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// no app store on this device
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces whatever is in the container, so only one page is visible at a time, and the same
	 * animations run in reverse when the entry is popped.
	 */
	public void showFragment(Fragment fragment)
	{
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		// The back-stack entry is named with the simple class name, which is the name popBackStack
		// must be given to return to this page.
		trans.addToBackStack(fragment.getClass().getSimpleName());
		trans.replace(Ids.fragmentContainer, fragment);
		trans.commit();
	}
	
	/**
	 * A name pops everything above that entry and keeps it. Null with the inclusive flag pops
	 * every entry, back to the home screen.
	 */
	public void popBackStack(String name)
	{
		if (name != null)
			fragmentManager.popBackStack(name, 0);
		else
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	
	/**
	 * Indexed by request code minus 123: 123 and 124 both ask for fine location for different
	 * purposes, 125 for SMS and 126 for contacts.
	 */
	public static final String permissions[] = 
	{
		Manifest.permission.ACCESS_FINE_LOCATION, 
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.SEND_SMS,
		Manifest.permission.READ_CONTACTS
	};
	
	/**
	 * Returns true when the permission is already held; otherwise it starts a request or a
	 * rationale and returns false, and the result arrives later in onRequestPermissionsResult. For
	 * example, code 126 gives index 3 and checks READ_CONTACTS.
	 */
	public boolean checkPermission(int requestCode)
	{
		if (requestCode == 125)
			return true;
		// request codes start at 123 and index the permissions array
		int index = requestCode - 123;
		if (ContextCompat.checkSelfPermission(this, permissions[index]) == PackageManager.PERMISSION_GRANTED)
			return true;
		String perm = permissions[index];
		// A key named after the permission is only written when the user denies it, so a first
		// request goes straight to the system prompt and later ones go through the rationale.
		if (Prefs.prefs.contains(perm))
			showPermissionRationale(requestCode);
		else
			ActivityCompat.requestPermissions(this, new String[] { permissions[index] }, requestCode);
		return false;
	}
	
	/**
	 * The four message, title and name arrays are parallel to the permissions table and indexed
	 * the same way.
	 */
	public void showPermissionRationale(final int requestCode)
	{
		final int index = requestCode - 123;
		final String messages[] = {
			"To enable you to see your location on the trail map, track your location during runs, " +
			"and share your location at the resort with friends.",

			"To detect when you are at the resort, so that you can receive resort-specific messages. " +
			"Also enables you to see your location on the trail map, track your location during runs, " +
			"and share your location at the resort with friends.",

			"To use SMS to share your location at the resort with friends.",

			"To access phone numbers and email addresses of friends for sharing locations."
		};
		String titles[] = 
			{
				"Access to Location is Disabled",
				"Access to Location is Disabled",
				"Access to SMS is Disabled",
				"Access to Contacts is Disabled"
			};
		String names[] = 
			{
				"your location",
				"your location",
				"SMS",
				"contacts"
			};
		// When the system still allows a rationale, Continue asks again with the same request
		// code. Otherwise the user has blocked the prompt, and the only way forward is the app
		// details settings page.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[index]))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(DrawableResources.ic_dialog_alert);
			builder.setTitle("Requesting Permission");
			builder.setMessage(messages[index]);
			builder.setIcon(DrawableResources.ic_launcher);
			builder.setCancelable(false);
			DialogInterface.OnClickListener onButtonClick = 
				new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					ActivityCompat.requestPermissions(BaseActivity.this, new String[] { permissions[index] }, requestCode);
				}
			};
			builder.setPositiveButton("Continue", onButtonClick);
			onButtonClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			};
			builder.setNegativeButton("Cancel", onButtonClick);
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// disabled by user so give them a link to the app details settings
			if (requestCode == 124)
				return;
			// Code 124 returns before this dialog, so a blocked request for the location at resort
			// use fails silently, while the other codes point the user to Settings.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(DrawableResources.ic_dialog_alert);
			builder.setTitle(titles[index]);
			builder.setMessage(String.format("You must go to your app settings to enable access to %s.", names[index]));
			builder.setIcon(DrawableResources.ic_launcher);
			builder.setCancelable(false);
			DialogInterface.OnClickListener onButtonClick = 
				new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivity(intent);
				}
			};
			builder.setPositiveButton("Settings", onButtonClick);
			onButtonClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			};
			builder.setNegativeButton("Cancel", onButtonClick);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Routes results of sign-in and access flows started elsewhere back to the storage manager
	 * that started them; codes not listed here fall through to the superclass so fragments still
	 * receive their own results.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Codes 101 and 201 belong to DriveManager, the constants on DriveManager2 belong to it,
		// and 111 belongs to FirestoreManager; a cancelled or failed result sends each one to its
		// error or fallback path.
		case 101:
			if (resultCode == RESULT_OK)
				DriveManager.instance.disconnect();
			else
				DriveManager.instance.onDriveError();
			break;

		case 201:
			if (resultCode == RESULT_OK)
				DriveManager.instance.reload();
			else
				DriveManager.instance.onDriveError();
			break;

		case DriveManager2.REQUEST_CODE_SIGN_IN:
			if (resultCode == RESULT_OK)
				DriveManager2.shared.handleSignInResult(data);
			else
				DriveManager2.shared.showDriveUnavailable();
			break;

		case DriveManager2.REQUEST_CODE_ACCESS:
			if (resultCode == RESULT_OK)
				DriveManager2.shared.syncTrackingLogs();
			else
				DriveManager2.shared.showDriveUnavailable();
			break;

		case 111:
			if (resultCode == RESULT_OK)
				FirestoreManager.instance.onSyncComplete();
			else
			{
				FirestoreManager manager = FirestoreManager.instance;
				IdpResponse.fromResultIntent(data);
				manager.showStorageFallback();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	/**
	 * Runs from the base class of every screen, so TappedApp.mainActivity always points to the
	 * most recently created one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate inflates any window decor, or it would not
		// apply to this activity.
		setTheme(Styles.ActionBarLight);
		TappedApp.mainActivity = this;
		super.onCreate(savedInstanceState);
		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);
		receiver = new EventReceiver();
		// Only two actions are added here.
		filter.addAction(SettingsFragment.settingsChangedAction);
		filter.addAction(PushWooshManager.showUrlAction);
		// Example: a bar colour with alpha byte 0x80 gives 128 / 255, about 0.50.
		toolbarAlpha = Color.alpha(TappedApp.resort.barThemeColor) / 255f;
		// The first activity to start picks the default store through setSeasonConfig(0); later
		// ones keep whatever store is already set.
		if (TappedApp.dataStore == null)
			setSeasonConfig(0);
	}
	
	/**
	 * Needs a layout containing the toolbar id and must run after setContentView; actionBar is
	 * null until this has been called.
	 */
	public void setupToolbar()
	{
		toolbar = (Toolbar)findViewById(Ids.toolbar);
		// OR-ing with 0xFF000000 makes the background fully opaque, so the translucency comes only
		// from the view alpha set on the next line, which cancelBarHide can restore.
		toolbar.setBackground(new ColorDrawable(TappedApp.resort.barThemeColor | 0xFF000000));
		toolbar.setAlpha(toolbarAlpha);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		if (TappedApp.resort.logoEnabled)
		    actionBar.setLogo(DrawableResources.logo);
	}
	
	/**
	 * Unregisters through the same local broadcast manager the receiver is expected to have been
	 * registered with.
	 */
	@Override
	public void onDestroy()
	{
		TappedApp.localBroadcastManager.unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Stores the new intent so that later getIntent calls see it rather than the one the activity
	 * was launched with.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	/**
	 * Every screen reports itself to analytics as "Home Screen".
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		TappedApp.trackScreen("Home Screen", null, null);
		long now = System.currentTimeMillis() / 1000;
		// Times are in seconds. With a stored valid date of 1000, a refetch happens once now
		// passes 1000 + 86400 = 87400; a missing value is treated as 0, which makes the fetch
		// happen at once.
		if (now > Prefs.getIntPref("configurationValidDate") + 24*3600)
		{
			TappedApp.sessionData.fetch(TappedApp.resort.getConfigurationUrl(),
					0, new ConfigurationCallback());
		}
		// Runs on every start, but each prompt inside is throttled by its own stored timestamp.
		runStartupChecks();
	}
	
	/**
	 * Only notifies the system backup service that data changed; the service decides when a backup
	 * actually runs.
	 */
	public void backupData()
	{
		BackupManager backup = new BackupManager(TappedApp.appContext);
		backup.dataChanged();
	}
	
	/**
	 * The base answer is true.
	 */
	public boolean isHomeScreen()
	{
		return true;
	}
	
	public void setSeasonConfig(int config)
	{
		// Config 1 chooses between the two drive stores by comparing now with a fixed cutoff
		// written into the shared AppUtils.calendar. Only day, month and year are overwritten;
		// other calendar fields keep what they held. Config 2 selects Firestore, and any other
		// value the local store.
		if (config == 1)
		{
			Date now = new Date();
			AppUtils.calendar.set(Calendar.DAY_OF_MONTH, 1);
			AppUtils.calendar.set(Calendar.MONTH, Calendar.NOVEMBER);
			AppUtils.calendar.set(Calendar.YEAR, 2019);
			if (now.after(AppUtils.calendar.getTime()))
				TappedApp.dataStore = DriveManager2.shared;
			else
				TappedApp.dataStore = DriveManager.instance;
		}
		else if (config == 2)
			TappedApp.dataStore = FirestoreManager.instance;
		else
			TappedApp.dataStore = CloudSynchronizer.instance;
		// Every branch leaves a non-null store, which is reloaded at once so its data follows the
		// newly chosen backend.
		TappedApp.dataStore.reload();
	}
	
	/**
	 * Assumes configItem is set and index is within range; may return null when createFragment
	 * cannot build the page.
	 */
	public Fragment fragmentAt(int index)
	{
		Dictionary config = (Dictionary)configItem.items.get(index);
		return createFragment(config);
	}
	
	// Hides the action bar and the current fragment's bars

	public Runnable hideBarsTask = new Runnable()
	{
		public void run()
		{
			Fragment fragment = fragmentManager.findFragmentById(Ids.fragmentContainer);
			// Only fragments that implement BarsHost have bars to hide; for any other page the
			// task leaves the action bar visible.
			if (fragment instanceof BarsHost)
			{
				actionBar.hide();
				((BarsHost)fragment).showBars(false);
			}
		}
	};
	
	/**
	 * Reads the "pageTitle" argument written by showFragmentWithTitle or createFragment, so the
	 * fragment in the container must have arguments. Any pending auto-hide is cancelled so the new
	 * title is seen.
	 */
	public void updateTitle()
	{
		Fragment fragment = fragmentManager.findFragmentById(Ids.fragmentContainer);
		actionBar.setTitle(fragment.getArguments().getString("pageTitle"));
		cancelBarHide();
	}

	/**
	 * Removing the callback first stops a hide already scheduled from firing right after the bars
	 * have been restored.
	 */
	public void cancelBarHide()
	{
		handler.removeCallbacks(hideBarsTask);
		toolbar.setAlpha(toolbarAlpha);
		actionBar.show();
	}
	
	/**
	 * The branches form one else-if chain in a fixed priority: rating, notice, season, address
	 * collection. A single start never shows two prompts, and each prompt stamps its own check
	 * date so it is not shown again before its interval has passed.
	 */
	public void runStartupChecks()
	{
		Prefs.getIntPref("updateCheckDate");
		long seasonCheck = Prefs.getIntPref("seasonCheckDate");
		long reviewCheck = Prefs.getIntPref("reviewCheckDate");
		long noticeCheck = Prefs.getIntPref("noticeCheckDate");
		long now = System.currentTimeMillis() / 1000;
		// The rating prompt needs a week since the last prompt and neither flag set, so "Rate" or
		// "No Thanks" end it for good while "Later" brings it back after another week.
		if (now > reviewCheck + 7 * 24 * 3600 && !Prefs.getFlag("didRate") && !Prefs.getFlag("declinedToRate"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(DrawableResources.ic_dialog_alert);
			String title = String.format("Have You Rated %s?", TappedApp.resort.getDisplayName());
			builder.setTitle(title);
			String message = String.format("If you haven't yet rated or reviewed %s, please consider doing so.", TappedApp.resort.getDisplayName());
			builder.setMessage(message);
			builder.setIcon(DrawableResources.ic_launcher);
			builder.setCancelable(false);
			DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + TappedApp.packageName));
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							// no app store on this device
						}
						dialog.cancel();
						Prefs.setFlag("didRate", true);
					}
				};
			builder.setPositiveButton("Rate", onButtonClick);
			onButtonClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			};
			builder.setNeutralButton("Later", onButtonClick);
			onButtonClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					Prefs.setFlag("declinedToRate", true);
				}
			};
			builder.setNegativeButton("No Thanks", onButtonClick);
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			// The time is stamped when the dialog is shown, not when it is answered, so dismissing
			// it any way still starts the seven-day wait.
			Prefs.setInt("reviewCheckDate", (int)(System.currentTimeMillis() / 1000));
		}
		else if (now > noticeCheck + 24 * 3600)
		{
			// The notice dictionary comes from the remote configuration and is checked at most
			// once a day.
			Dictionary notice = (Dictionary)TappedApp.configuration.map.get("displayNotice");
			try
			{
				Fragment existingNotice = fragmentManager.findFragmentByTag("noticePopup");
				// A notice already on screen under the tag "noticePopup" is not stacked with a
				// second copy.
				if (notice != null && existingNotice == null)
				{
					Date afterDate;
					Date currentDate = new Date();
					String identifier = notice.getString("identifier");
					afterDate = DateParser.parseDate(notice.getString("after"));
					Date beforeDate = DateParser.parseDate(notice.getString("before"));
					// For a notice already seen, the earliest next showing is the last display
					// time plus intervalDays. With an interval of 3 that is 3 * 86400 = 259200
					// seconds later, and it only takes effect when it falls after the notice's own
					// "after" date. A new identifier is stored, and the notice can then show from
					// its "after" date.
					if (identifier.equals(Prefs.getString("identifier")))
					{
						int displayDate = Prefs.getIntPref("noticeDisplayDate");
						int intervalSeconds = notice.getInt("intervalDays") * 24 * 3600;
						// The sum is computed in long before multiplying by 1000 to get
						// milliseconds, which keeps it from overflowing int.
						Date nextDisplay = new Date(((long)displayDate + intervalSeconds) * 1000);
						if (nextDisplay.after(afterDate))
							afterDate = nextDisplay;
					}
					else
						Prefs.setString("identifier", identifier);
					// Both bounds are exclusive, so the notice shows only strictly between "after"
					// and "before".
					if (currentDate.after(afterDate) && currentDate.before(beforeDate))
					{
						String url = notice.getString("url");
						PopupWebDialog newNotice = new PopupWebDialog();
						Bundle args = new Bundle();
						newNotice.setArguments(args);
						args.putString("url", url);
						showDialog(newNotice, "noticePopup");
						Prefs.setInt("noticeDisplayDate", (int)(System.currentTimeMillis() / 1000));
					}
				}
			}
			catch (Exception e)
			{
			}
			// Stamped even when no notice was shown or parsing threw, so a broken notice entry is
			// retried only a day later.
			Prefs.setInt("noticeCheckDate", (int)(System.currentTimeMillis() / 1000));
		}
		else if (now > seasonCheck + 7 * 24 * 3600 && TappedApp.resort.summer != TappedApp.resort.isSeasonActive(15))
		{
			// Shown when at least a week has passed since the last season check and the resort's
			// season flag disagrees with isSeasonActive(15).
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String title;
			String message;
			if (TappedApp.resort.summer)
			{
				title = "Switch to Winter Season?";
				message = "%s is set for the Summer season. Do you want it set for the Winter season?";
			}
			else
			{
				title = "Switch to Summer Season?";
				message = "%s is set for the Winter season. Do you want it set for the Summer season?";
			}
			builder.setIcon(DrawableResources.ic_dialog_alert);
			builder.setTitle(title);
			String messageText = String.format(message, TappedApp.resort.getDisplayName());
			builder.setMessage(messageText);
			builder.setIcon(DrawableResources.ic_launcher);
			builder.setCancelable(false);
			DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which)
					{
						// Writes the opposite season (1 for summer, 0 for winter), applies it to
						// the resort, rebuilds the singletons and then recreates the activity so
						// every screen uses the new season's data.
						Prefs.storeInt("pref_season", !TappedApp.resort.summer ? 1 : 0);
						TappedApp.resort.setSummer(Prefs.isEnabled("pref_season"));
						TappedApp.initSingletons();
						dialog.cancel();
						recreate();
					}
				};
			builder.setPositiveButton("Yes", onButtonClick);
			onButtonClick = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			};
			builder.setNegativeButton("No", onButtonClick);
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			// Stamped when the dialog is shown, so answering "No" keeps the question away for at
			// least a week.
			Prefs.setInt("seasonCheckDate", (int)(System.currentTimeMillis() / 1000));
		}
		else if (TappedApp.resort.getAddressCollection() != null
				&& now > Prefs.getIntPref("emailCheckDate") + 24 * 3600 && !Prefs.getFlag("providedEmail"))
		{
			// This branch does not stamp emailCheckDate here, so whether the dialog comes back the
			// next day depends on what AccessDialog stores.
			AccessDialog dialog = new AccessDialog();
			Bundle args = new Bundle();
			dialog.setArguments(args);
			args.putString("pageTitle", "");
			showDialog(dialog, "dialog");
		}
	}
	
	/**
	 * Like showFragment, but first writes the title into the fragment's arguments, so the fragment
	 * must already have an arguments bundle.
	 */
	public void showFragmentWithTitle(Fragment fragment, String title)
	{
		FragmentTransaction trans = fragmentManager.beginTransaction();
		fragment.getArguments().putString("pageTitle", title);
		trans.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
				android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		trans.addToBackStack(fragment.getClass().getSimpleName());
		trans.replace(Ids.fragmentContainer, fragment);
		trans.commit();
	}
	
	/**
	 * Does nothing when no view has focus, because the window token comes from the focused view.
	 */
	public void hideKeyboard()
	{
		View view = getCurrentFocus();
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Only applies once a configuration has been stored. The cutoff defaults to 45 days after the
	 * resort's "endDate"; a configured "endDate" replaces it only when it lies between that
	 * default and 365 days after the resort's date. Example: a configured date 60 days after is
	 * used, one 400 days after is ignored.
	 */
	public boolean handleExpiredConfig()
	{
		if (Prefs.getIntPref("configurationValidDate") != 0)
		{
			long startDate = ((DateValue)TappedApp.resort.resortData.map.get("endDate")).date.getTime();
			Date endDate = new Date(startDate + (long)45 * 24 * 3600000);
			DateValue configEndDate = (DateValue)TappedApp.configuration.map.get("endDate");
			if (configEndDate != null)
			{
				Date date = configEndDate.date;
				if (date.before(new Date(startDate + (long)365 * 24 * 3600000)) && date.after(endDate))
					endDate = date;
			}
			// After the cutoff the container is replaced by the expired page without a back-stack
			// entry, and returning true tells the caller not to show normal content.
			if (endDate.before(new Date(System.currentTimeMillis())))
			{
				String url = TappedApp.resort.resortData.getString("expiredURL");
				WebViewController browser = WebViewController.newInstance(url, null);
				FragmentTransaction trans = fragmentManager.beginTransaction();
				trans.replace(Ids.fragmentContainer, browser);
				trans.commit();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Entries naming WebViewController are first offered to handleConfigAction; when it handles
	 * the entry (returns true) no fragment is built and null is returned. Any other controller
	 * name always goes through reflection.
	 */
	public Fragment createFragment(Dictionary dict)
	{
		String className = dict.getString("controllerName");
		Fragment fragment = null;
		if (!className.equals("WebViewController") || !handleConfigAction(dict))
		{
			// The controller must live in com.welriria.apis, extend Fragment and expose a
			// static newInstance taking the configuration dictionary. A non-Fragment class yields
			// null silently. A missing class or method shows a toast and also yields null.
			String fullClassName = "com.welriria.apis." + className;
			try
			{
				Class<?> cls = Class.forName(fullClassName);
				if (Fragment.class.isAssignableFrom(cls))
				{
					Method method = cls.getMethod("newInstance", new Class[] { Dictionary.class });
					fragment = (Fragment)method.invoke(null, dict);
					// The title is copied from "fragmentTitle" into the "pageTitle" argument that
					// updateTitle later reads.
					fragment.getArguments().putString("pageTitle", dict.getString("fragmentTitle"));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(this, "Class not Found:" + fullClassName, Toast.LENGTH_SHORT).show();
			}
		}
		return fragment;
	}
	
	/**
	 * Checks the entry's keys in a fixed order (handoff, dynamic URL, text message, package) and
	 * acts on the first that applies. Returning false means nothing matched and the caller should
	 * show the URL in a web view.
	 */
	public boolean handleConfigAction(final Dictionary item)
	{
		String url = item.getString("url");
		// A handoff entry opens its URL in an outside app, and failures become a toast, so the
		// entry counts as handled either way.
		if (item.getString("handoff") != null)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(this, "Unable to Open URL", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		if (url.startsWith("dynamic://"))
		{
			String action = url.substring(10);
			if (action.equals("maps"))
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(TappedApp.resort.getDirectionsUrl()));
					startActivity(intent);
				}
				catch (Exception e)
				{
					Toast.makeText(this, "Unable to Open URL", Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		}
		// The "textMessage" key only selects this path; the intent itself is built from the "sms"
		// value.
		if (item.getString("textMessage") != null)
		{
			Intent intent = AppUtils.smsIntent(item.map.get("sms"));
			startActivity(intent);
			return true;
		}
		// An installed package is launched, after a warning dialog when "thirdPartyWarning" is
		// present. A missing one offers to open its "googleURL" restricted to the store package.
		if (item.getString("package") != null)
		{
			final Intent intent = getPackageManager().getLaunchIntentForPackage(item.getString("package"));
			if (intent != null)
			{
				if (item.map.get("thirdPartyWarning") != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Third Party App");
					builder.setCancelable(false);
					builder.setIcon(DrawableResources.ic_dialog_alert);
					String message = String.format("You will be taken to “%s,” a separate app from a different provider.", item.getString("appName"));
					builder.setMessage(message);
					DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							startActivity(intent);
						}
					};
					builder.setPositiveButton("Open", onButtonClick);
					onButtonClick = new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.cancel();
						}
					};
					builder.setNegativeButton("Cancel", onButtonClick);
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
					startActivity(intent);
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Missing App");
				builder.setCancelable(false);
				builder.setIcon(DrawableResources.ic_dialog_alert);
				String message = String.format("To use this feature you must install the “%s” app.", item.getString("appName"));
				builder.setMessage(message);
				DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(item.getString("googleURL")));
						intent.setPackage("com.android.vending");
						startActivity(intent);
					}
				};
				builder.setPositiveButton("Install", onButtonClick);
				onButtonClick = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				};
				builder.setNegativeButton("Cancel", onButtonClick);
				AlertDialog alert = builder.create();
				alert.show();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Sensor rotation is allowed on devices without telephony or for pages whose arguments set
	 * "rotatable"; every other page is held in its current orientation with the sensor ignored.
	 */
	public void lockOrientation(Fragment frag)
	{
		if (TappedApp.isNoTelephony || frag.getArguments().getBoolean("rotatable", false))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
	}
	
	/**
	 * Applies the resort tint to every item with an icon except the ids given. Items without icons
	 * and submenu contents are not visited.
	 */
	public void tintMenuIcons(Menu menu, int... excluded)
	{
		int count = menu.size();
		for (int i = 0; i < count; ++i)
		{
			MenuItem item = menu.getItem(i);
			Drawable icon = item.getIcon();
			if (icon != null)
			{
				int id = item.getItemId();
				int j;
				// The loop leaves j equal to excluded.length only when the id was not found, which
				// is the case where the icon is tinted; with no exclusions every icon is tinted.
				for (j = 0; j < excluded.length; ++j)
				{
					if (excluded[j] == id)
						break;
				}
				if (j == excluded.length)
					icon.setColorFilter(TappedApp.resort.barTintColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}
	
	/**
	 * Only the first result is read, since each request from this class asks for a single
	 * permission. An empty result, which the system gives when the request is interrupted, changes
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if (grantResults.length > 0)
		{
			int index = requestCode - 123;
			String perm = BaseActivity.permissions[index];
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				if (requestCode == 124)
					Prefs.setFlag("localPushOK", true);
				if (requestCode == 123)
				{
					LocationTracker tracker = LocationTracker.getInstance();
					int mode = tracker.pendingMode;
					// pendingMode records what the tracker wanted before it had to ask for
					// location: a positive value is a set of mode flags to enable, a negative one
					// asks for a single GPS fix for its external listener, and 0 means nothing
					// pending. It is cleared so the action runs once.
					if (mode != 0)
					{
						if (mode > 0)
							tracker.setModeFlags(mode);
						else
							tracker.locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, tracker.externalListener, null);
						tracker.pendingMode = 0;
					}
				}
			}
			else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
			{
				if (requestCode == 124)
					Prefs.setFlag("localPushOK", false);
				// Records the denial under the permission's name; checkPermission tests for this
				// key to send the next attempt through showPermissionRationale.
				Prefs.setFlag(perm, true);
			}
		}
	}
	
	/**
	 * Used with a tag so that later lookups such as findFragmentByTag("noticePopup") can find the
	 * dialog.
	 */
	public void showDialog(DialogFragment newFragment, String tag)
	{
		FragmentTransaction trans = fragmentManager.beginTransaction();
        // Putting the dialog's transaction on the back stack lets Back close it like a page; show
        // then commits the transaction.
        trans.addToBackStack((String)null);
         
        // Create and show the dialog.
        newFragment.show(trans, tag);
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
	}
	
	/**
	 * Receives the single fix asked for by the emergency buttons of showContactDialog, which pass
	 * this activity to requestSingleFix.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		// Passing null to toggleSpinner comes first, so that path runs even when no location or
		// contact is available.
		TappedApp.toggleSpinner(null);
		Dictionary emergency = ContactsManager.getInstance().findEmergencyContact();
		// A missing fix or a contact list without an emergency entry both end in the same alert,
		// and nothing is sent.
		if (location == null || emergency == null)
		{
			AppUtils.showAlert(this, 0, "Location not Available", "There was an error retrieving your location.");
			return;
		}
		Intent intent;
		// The pattern uses the default locale, for example "Mar 5, 2:07 PM PST".
		String lastKnown = new SimpleDateFormat("MMM d, h:mm a z").format(location.getTime());
		String message = String.format("Last known location:\nLatitude: %.6f Longitude %.6f\nRecorded: %s",
				location.getLatitude(), location.getLongitude(), lastKnown);
		// An "sms" entry wins: the text goes in as the SMS body. Otherwise an email with a KML
		// attachment is built for the contact's "mailto" address.
		if (emergency.getString("sms") != null)
		{
			intent = AppUtils.smsIntent(emergency.map.get("sms"));
			intent.putExtra("sms_body", message);
		}
		else
		{
			// The placemark asset is a format string filled with three values in order: the local
			// time text, the UTC time and the coordinates. The document is then closed after the
			// prefix asset and the placemark.
			String placemark = AppUtils.readAsset("kml_emergencymark.txt");
			StringBuilder kml = new StringBuilder(AppUtils.readAsset("kml_prefix.txt"));
			Object formatArgs[] = new Object[3];
			formatArgs[0] = lastKnown;
			Date date = new Date(location.getTime());
			formatArgs[1] = DateParser.utcFormat.format(date);
			// KML lists longitude before latitude, and Locale.US keeps the decimal separator a dot
			// whatever the device locale.
			formatArgs[2] = String.format(Locale.US, "%.6f,%.6f", location.getLongitude(), location.getLatitude());
			kml.append(String.format(placemark, formatArgs));
			kml.append("</Document>\n</kml>");
			
			// The KML is written to a file whose URI is attached, and the read-grant flag lets the
			// chosen mail app open it.
			Uri attachment = AppUtils.createFileUri("EmergencyLocation.kml", kml.toString());
			intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emergency.getString("mailto") });
			intent.putExtra(Intent.EXTRA_SUBJECT, "Emergency Message");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			intent.setType("application/vnd.google-earth.kml+xml");
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
		}
		startActivity(Intent.createChooser(intent, "Emergency Message"));
	}

	/**
	 * Does nothing when no emergency contact is found.
	 */
	public void showContactDialog()
	{
		final Dictionary emergency = ContactsManager.getInstance().findEmergencyContact();
		if (emergency != null)
		{
			String message;
			// Without telephony the dialog only shows the number, and its positive button closes
			// it without dialing.
			if (TappedApp.isNoTelephony)
				message = String.format("Please call %s", emergency.map.get("number"));
			else
				message = emergency.getString("message");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(emergency.getString("name"));
			builder.setIcon(DrawableResources.ic_launcher);
			builder.setMessage(message);
			String yesTitle = TappedApp.isNoTelephony ? "OK" : "Call\u2026";
			DialogInterface.OnClickListener onButtonClick = new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (!TappedApp.isNoTelephony)
					{
						Intent intent = new Intent(Intent.ACTION_DIAL,
								Uri.parse("tel:" + emergency.getString("number")));
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}
				}
			};
			builder.setPositiveButton(yesTitle, onButtonClick);
			// At most one location button is added, preferring SMS over email. Neither is added
			// without telephony, and both lead to onLocationChanged once a fix arrives.
			if (emergency.getString("sms") != null && !TappedApp.isNoTelephony)
			{
				onButtonClick = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						LocationTracker.getInstance().requestSingleFix(BaseActivity.this);
					}
				};
				builder.setNeutralButton("Send Location by SMS\u2026", onButtonClick);
			}
			else if (emergency.getString("mailto") != null && !TappedApp.isNoTelephony)
			{
				onButtonClick = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						LocationTracker.getInstance().requestSingleFix(BaseActivity.this);
					}
				};
				builder.setNeutralButton("Email Location\u2026", onButtonClick);
			}
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}
}
