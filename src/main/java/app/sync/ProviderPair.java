package app.sync;

import app.core.Assignment;
import app.core.Invite;
import app.core.SortableItem;
import app.core.Ticket;

/**
 * A user and the ticket of a decoded invite or request, with the invite it was opened through.
 */
public class ProviderPair implements SortableItem
{
    public Session3 user;
    public Ticket ticket;
    public Invite invite;

    public ProviderPair(Session3 user, Ticket ticket, Invite invite)
    {
        this.user = user;
        this.ticket = ticket;
        this.invite = invite;
    }

    @Override
    public Assignment getUser()
    {
        return user;
    }

    @Override
    public Ticket getTicket()
    {
        return ticket;
    }
}
