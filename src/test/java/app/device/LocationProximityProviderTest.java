package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.api.Observer;
import app.location.api.Session;
import app.sync.LocationFix;

@RunWith(RobolectricTestRunner.class)
public class LocationProximityProviderTest
{
	/**
	 * A region added to the provider reports its alerts to the observer; once removed, it reports
	 * none.
	 */
	@Test
	public void addSessionStartsAndRemoveSessionStopsMonitoring()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationProximityProvider provider = new LocationProximityProvider(app);
		final List<Session> entered = new ArrayList<Session>();
		provider.addObserver(new Observer() {
			public void onEnter(Session session) { entered.add(session); }
			public void onExit(Session session) { }
		});
		LocationFix region = new LocationFix(44.136, -72.9, 150.0, 3.0, "home");
		Intent alert = new Intent("com.briroto.android.hal.proximity.REGION_" + region.hashCode())
			.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);

		provider.addSession(region);
		app.sendBroadcast(alert);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, entered.size());

		provider.removeSession(region);
		app.sendBroadcast(alert);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, entered.size());
	}
}
