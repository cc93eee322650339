package app.sync;

import app.device.SortableVector;
import app.location.api.Component;
import app.core.Ticket;

/**
 * Holds no state, and the constructor discards both arguments.
 */
public class ConnectionHandle implements Component
{
	//Const
	/**
	 * Takes the given values without storing them.
	 */
	public ConnectionHandle(Ticket wrapper, SortableVector<TicketEntry> ctx)
	{
	}
	
}
