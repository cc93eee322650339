package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.ContextHolder;
import app.device.LocationProximityProvider;
import app.location.api.Session;
import app.shared.Helpers;
import sync.SyncServer;

/**
 * Expire on arrival ("g.expOnAr", on by default): an own ticket sent with a destination gets a
 * geofence there, and the ticket ends (state 64, expired) when the device enters it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArrivalExpiryTest
{
    private Application app;
    private HttpServer server;
    private Session2 session;

    @Before
    public void start() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        server = SyncServer.start(0);
        session = new Session2(new ContextHolder(app), "127.0.0.1:" + server.getAddress().getPort(), "test-key", null);
        session.jobQueue.enabled = false;
        session.start();
        session.active = true;
        // the user accepts the sharing terms, as the app's consent dialog records it
        session.getConsentManager().writeConsentFields(true, "subject", 0);
    }

    @After
    public void stop()
    {
        session.stop();
        server.stop(0);
    }

    /** Runs the main looper (where replies are applied) until done holds, for at most 10 s. */
    private void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void enteringTheDestinationExpiresTheTicket() throws Exception
    {
        Ticket ticket = Helpers.createTicket(3600000, "meet at the summit", new LocationPoint2(44.1360, -72.8940, "Summit"));
        assertTrue(session.sendTicket(ticket));
        LocationProximityProvider geofences = (LocationProximityProvider) session.getLocationManager().tracker;
        await(() -> geofences.regions.size() == 1);
        Session region = geofences.regions.keys().nextElement();
        assertEquals(44.1360, region.latitude(), 1e-9);
        assertTrue(ticket.isActive());

        // the platform's proximity alert for that geofence (Robolectric has none of its own)
        app.sendBroadcast(new Intent("com.briroto.android.hal.proximity.REGION_" + region.hashCode())
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        await(() -> ticket.state == 64);
        assertEquals(64, ticket.state);
    }

    @Test
    public void aTicketWithAnEtaTriggerCanTakeANewDestination() throws Exception
    {
        Ticket ticket = Helpers.createTicket(3600000, "meet at the summit", null);
        assertTrue(session.sendTicket(ticket));
        TriggersManager triggers = session.coordinator;
        await(() -> triggers.active);
        TicketStatusRecord eta = new TicketStatusRecord("eta", false, null, 60000, 1, ticket);
        triggers.addTrigger(eta);
        assertTrue(triggers.triggersById.containsKey(eta.getId()));

        assertTrue(ticket.startTicket(-1, null, new LocationPoint2(44.1360, -72.8940, "Summit")));
        assertTrue(triggers.triggersById.containsKey(eta.getId()));
    }
}
