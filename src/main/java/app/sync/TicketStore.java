package app.sync;

import app.core.Member;
import app.core.Assignment;
import app.core.Ticket;

/**
 * A group member as the engine keeps it: its id (label), its user and the ticket it shares.
 */
public interface TicketStore extends Member
{
	String         getLabel();
	void           addEntry(Assignment owner);
	void           updateTicketTime(Ticket ticket, long time);
}
