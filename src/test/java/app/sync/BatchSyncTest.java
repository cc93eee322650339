package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.core.Event;
import app.device.ContextHolder;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sync.SyncServer;

/**
 * Requests of a started session going through its queue (BatchSyncManager) and the HTTP jobs to
 * the location-sharing server stand-in on 127.0.0.1, and their replies parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchSyncTest {
    HttpServer server;
    Session2 session;

    @Before
    public void startSession() throws Exception {
        server = SyncServer.start(0);
        session = new Session2(new ContextHolder(RuntimeEnvironment.getApplication()),
                "127.0.0.1:" + server.getAddress().getPort(), "resort-key", null);
        session.jobQueue.enabled = false;
        assertTrue(session.start());
        // Signing in creates the account, logs in, and fetches the config the login reply names.
        await(() -> "1".equals(((JsonValue) session.config.store).getString("g.cfgLabel")));
    }

    @After
    public void stop() {
        session.stop();
        server.stop(0);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void signedInSessionFetchesConfigThroughTheBatch() {
        BatchSyncManager queue = session.jobQueue;
        assertEquals(3, queue.state);
        assertFalse(queue.sessionId.isEmpty());
        // The account is kept for the next start, and the server's invite host is taken as a
        // short-link prefix.
        assertEquals(queue.user, ((JsonValue) session.config.getCredentials()).getString("un"));
        assertTrue(((java.util.Vector<String>) session.config.getShortUrlPrefixes()).contains("127.0.0.1:" + server.getAddress().getPort() + "/"));
    }

    @Test
    public void unknownInviteCodeFailsWithItsError() throws Exception {
        List<Integer> outcome = new ArrayList<>();
        app.core.EventSource invite = session.decodeInvite("0QRSTVWX", 0);
        invite.addListener((Event) (source, type, flags, data) -> outcome.add(flags));
        await(() -> !outcome.isEmpty());
        // 2 is the failure flag; the request stays failed, it is not sent again.
        assertEquals(List.of(2), outcome);
        assertTrue(session.jobQueue.queue.isEmpty());
    }

    @Test
    public void refusedTokenSignsInAgainAndSendsTheRequest() throws Exception {
        BatchSyncManager queue = session.jobQueue;
        queue.sessionId = "EXPIRED";
        ((JsonValue) session.config.store).putString("g.cfgLabel", "");
        queue.enqueue(new ConfigFetchJob(session), false, true);
        await(() -> "1".equals(((JsonValue) session.config.store).getString("g.cfgLabel")));
        assertEquals(3, queue.state);
        assertNotEquals("EXPIRED", queue.sessionId);
        assertEquals(queue.sessionId, session.config.getAccessToken());
    }
}
