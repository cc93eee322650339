package app.shared;

import android.content.Context;

import app.core.ItemVersion;
import app.device.FileStore;
import app.sync.Ticket;

/**
 * The engine's factories: a new local ticket, and the log folder of the app's files.
 */
public class Helpers
{
    /**
     * A new ticket of the user's own (not local: local tickets are other users' tickets, which
     * cannot be started) that is not started yet; a negative duration is read as 0, message and
     * destination may be null.
     */
    public static Ticket createTicket(long duration, String message, ItemVersion destination)
    {
        Ticket ticket = new Ticket(false);
        ticket.setDuration(duration);
        ticket.message = message;
        ticket.destination = destination;
        return ticket;
    }

    /**
     * The log folder (null name: "briroto_logs") in the files folder, or in the cache folder when
     * primary is false; null when it does not exist.
     */
    public static FileStore findLogDir(Context context, String name, boolean primary)
    {
        String folder = name == null ? "briroto_logs" : name;
        return primary ? FileStore.openPrimary(context, folder, false) : FileStore.openSecondary(context, folder, false);
    }

    public static FileStore createLogDir(Context context, String name, boolean primary)
    {
        String folder = name == null ? "briroto_logs" : name;
        return primary ? FileStore.openPrimary(context, folder, true) : FileStore.openSecondary(context, folder, true);
    }
}
