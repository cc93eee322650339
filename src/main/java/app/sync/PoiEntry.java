package app.sync;

import app.core.Assignment;
import app.core.Member;

import app.device.StringUtils;
import java.util.Comparator;

/**
 * One entry holding its current ticket (cursor) and the TicketSync that owns it.
 */
public class PoiEntry implements TicketStore
{
    public String id;
    public String name;
    public Assignment owner;
    public app.core.Ticket cursor;

    @Override
    public void addEntry(Assignment owner2)
    {
        // The previous owner's batch is ended before switching, keeping batchCount balanced even
        // when the same owner is set again. A null owner detaches the entry.
        if (owner != null) {
            ((TicketSync)owner).release();
        }
        owner = owner2;
        if (owner != null) {
            ((TicketSync)owner).refCount++;
        }
    }

    @Override
    public app.core.Ticket getCursor()
    {
        return cursor;
    }

    @Override
    public String getLabel()
    {
        return id;
    }

    @Override
    public Assignment getOwner()
    {
        return owner;
    }

    @Override
    public void updateTicketTime(app.core.Ticket dirt, long why)
    {
        // Merges the current ticket's locations into the incoming ticket's list, then drops those
        // expired at time why under the trail window (getMaxTicketDuration). This is skipped for state 64 or when there is
        // no session.
        if ((dirt != null) && (cursor != null) && (64 != ((Ticket)cursor).state) &&
                (((Ticket)cursor).session != null)) {
            UserSession loc1 = ((Ticket)dirt).locations;
            UserSession loc2 = ((Ticket)cursor).locations;
            long ttl = ((AppConfig)((Session2)((Ticket)cursor).session)
                    .config).getMaxTicketDuration();
            LocationList list = (LocationList)loc1;
            list.mergeFrom(loc2, why);
            list.removeExpired(why, false, ttl);
            list.source = null;
        }

        // When the owner is disabled, the replaced ticket is detached and removed from the owner.
        if ((cursor != null) && (owner != null)) {
            TicketSync manager = (TicketSync)owner;
            if (!manager.active) {
                StringUtils.detach(cursor);
                manager.removeTicket((ExpiringRecord)cursor);
            }
        }
        // The cursor is replaced even when dirt is null.
        cursor = dirt;
    }

    /**
     * Entries with an enabled owner sort first. Among disabled owners, entries with a ticket go
     * ahead of those without, flagged states go ahead of unflagged ones, and later start times go
     * ahead of older ones.
     */
    public static class PriorityComparatorImpl implements PriorityComparator
    {
        @Override
        public int compare(Member one, Member two)
        {
            boolean isCompatible = ((TicketSync)one.getOwner()).active;
            int priority = -1;
            if (!isCompatible) {
                if (!((TicketSync)two.getOwner()).active) {
                    app.core.Ticket first = one.getCursor();
                    app.core.Ticket second = two.getCursor();
                    // Both null compares equal. Only the first null puts one after two.
                    if (first == null) {
                        if (second == null) {
                            return 0;
                        }
                    } else {
                        if (second == null) {
                            return priority;
                        }
                        Ticket ticket = (Ticket) first;
                        // states with 0x12 set sort ahead of the others
                        int flagged = (ticket.state & 0x12) != 0 ? 1 : 0;
                        Ticket other = (Ticket) second;
                        if (flagged != ((other.state & 0x12) != 0 ? 1 : 0)) {
                            if (flagged != 0) {
                                return priority;
                            }
                        } else {
                            // Later start times sort first, for example 200 before 100.
                            long time1 = ticket.startTime;
                            long time2 = other.startTime;
                            if (time1 > time2) {
                                return priority;
                            }
                            if (time1 >= time2) {
                                return 0;
                            }
                        }
                    }
                }
                priority = 1;
            }
            return priority;
        }
    }

    public interface PriorityComparator extends Comparator<Member>
    {
    }
}
