/*
 * Marks delivered invite records and, after a failed sync, writes a JSON summary of tickets to
 * storage. markDelivered walks active tickets, moves each invite record from status 2 to 8, queues
 * an update request for it, and sets dirty. onSyncResult with failure calls reportExpired, which
 * does nothing until dirty is set, then refreshes the clock-based times and writes an object
 * holding an expired array and a locExpTs time under the store's key.
 */
package app.sync;

import app.core.Invite;
import app.device.FileStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.Component;
import java.util.Vector;

/**
 * Records locally expired tickets and writes a summary of them to storage.
 */
public class ExpirationTracker implements Component {

    /**
     * host, store and clock are not set by the constructor and must be assigned before any method
     * that uses them runs.
     */
    public MapHost host;
    public StorageUnit store;
    public ServerClock clock;

    /**
     * Set by markDelivered; reportExpired writes nothing while it is false.
     */
    public boolean dirty = false;
    public long lastCheck;
    public long startTime;
    public long elapsed;
    public long expiryCutoff;
    public long pendingMs;

    public SortableVector<ExpiringRecord> items;

    public ExpirationTracker() {
        lastCheck = 0;
        pendingMs = 0;
        elapsed = 0;
        expiryCutoff = 0;
        items = new SortableVector<ExpiringRecord>();
    }

    public final void refreshTimes() {

        // Example: server time 20,000,000 gives expiryCutoff 5,600,000.
        long now = clock.serverTime();

        elapsed = now - startTime;
        // Four hours back
        expiryCutoff = now - 14400000L;
    }

    public void onSyncResult(boolean success, SortableVector<app.core.Ticket> tickets) {

        // Only a failed sync writes the summary; success changes nothing.
        if (!success) {

            reportExpired(tickets);
        }
    }

    public void markDelivered(SortableVector<app.core.Ticket> tickets) {

        int total = tickets.size();

        for (int s = 0; s < total; s++) {

            Ticket ticket = (Ticket) tickets.elementAt(s);

            // Walks tickets in order and stops at the first inactive one.
            if (!ticket.isActive())
                break;

            Vector entries = ticket.records;

            int count = entries.size();

            for (int idx = 0; idx < count; idx++) {

                Invite invite = (Invite) entries.elementAt(idx);

                InviteContext record = (InviteContext) invite;

                // Status 2 moves to 8 and the change is queued
                if (2 == ((ShareTarget) record).status) {

                    ((ShareTarget) record).status = 8;

                    ((Session2) host).jobQueue.enqueue(new InviteUpdateRequest(invite),
                            false,
                            true);
                }
            }
        }

        // Clears pendingMs and marks the tracker dirty so the next failed sync writes a summary.
        pendingMs = 0;
        dirty = true;
    }

    public final void reportExpired(SortableVector<app.core.Ticket> tickets) {

        if (!dirty)
            return;

        refreshTimes();

        long expiredTime = 0;

        JsonValue data = new JsonValue(2);

        int total = tickets.size();

        // With no tickets the summary holds only locExpTs, set to 0.
        if (total > 0) {

            JsonValue characters = new JsonValue(1);

            // Each record is serialized into the array before its activity check, so the first
            // inactive ticket is still listed, its end time is not counted, and later tickets are
            // skipped.
            for (int s = 0; s < total; s++) {

                ExpiringRecord record = (ExpiringRecord) tickets.elementAt(s);

                JsonValue node = new JsonValue(2);
                record.writeTo(node, 0);
                characters.addElement(node);

                Ticket ticket = (Ticket) record;

                if (!ticket.isActive())
                    break;

                // locExpTs ends as the latest end time among the active tickets before the first
                // inactive one, or 0 when there are none.
                expiredTime = Math.max(expiredTime, ticket.endTime);
            }

            StringUtils.debug("expired");

            if (data.members != null)
                data.members.put("expired", characters);
        }

        StringUtils.debug("locExpTs");

        if (data.members != null)
            data.members.put("locExpTs", new JsonValue(expiredTime));

        FileStore dir = store.storage;

        // Without storage the summary is built but not written.
        if (null == dir)
            return;

        String text = TimeFormat.serialize(data);

        dir.writeText(store.key, text);
    }
}
