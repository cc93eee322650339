package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.ContextHolder;
import app.shared.Helpers;

/**
 * A ticket's time rules: a duration is clipped to the configured maximum ("g.mxTktLen"), the
 * ticket's expire timer ends it at its end time, and an expired ticket stays expired.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketExpiryTest
{
    private Session2 session;

    @Before
    public void createSession()
    {
        session = new Session2(new ContextHolder(RuntimeEnvironment.getApplication()), "127.0.0.1:18089", "test-key", null);
        // timers are posted only while the session is in the foreground
        session.active = true;
    }

    /** A new own ticket sent for durationMs, set up as HistoryManager.createTicket does. */
    private Ticket sentTicket(long durationMs)
    {
        Ticket ticket = Helpers.createTicket(durationMs, null, null);
        ticket.attachTo(session, null);
        long now = session.getServerTime();
        ticket.setStartTime(now);
        ticket.setEventTime(now + ticket.duration, true);
        ticket.setState(2);
        return ticket;
    }

    /** Moves the server clock and the main looper (where the timers run) forward together. */
    private void advance(long ms)
    {
        session.serverClock.offsetMillis += ms;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void extendingBeyondTheMaximumIsClippedToIt()
    {
        long max = ((JsonValue) session.config.store).getLong("g.mxTktLen");
        Ticket ticket = sentTicket(60000);

        long before = session.getServerTime();
        assertTrue(ticket.startTicket(max + 3600000L, "on my way", null));
        long after = session.getServerTime();

        assertEquals(max, ticket.duration);
        assertTrue(ticket.lastEventTime >= before + max && ticket.lastEventTime <= after + max);
        assertEquals("on my way", ticket.message);
        assertTrue(ticket.isActive());
    }

    @Test
    public void ticketExpiresAtItsEndTimeAndStaysExpired()
    {
        Ticket ticket = sentTicket(60000);
        assertEquals(ticket.startTime + 60000, ticket.endTime);
        assertEquals(60000, ticket.getDuration());

        advance(59000);
        assertTrue(ticket.isActive());

        advance(1300);
        assertEquals(64, ticket.state);
        assertFalse(ticket.isActive());

        // 64 only moves on to 128; an expired ticket cannot be made active or started again
        assertFalse(ticket.setState(16));
        assertFalse(ticket.startTicket(60000, null, null));
        assertEquals(64, ticket.state);
    }

    @Test
    public void anExtendedEndIsKeptWhenTheTicketIsSavedAndRead()
    {
        Ticket ticket = sentTicket(60000);
        assertTrue(ticket.startTicket(120000, null, null));
        JsonValue saved = new JsonValue(2);
        ticket.writeTo(saved, 0);

        Ticket restored = new Ticket(false);
        restored.readFrom(saved);
        assertEquals(ticket.endTime, restored.endTime);
        assertEquals(ticket.lastEventTime, restored.lastEventTime);
    }
}
