package app.sync;

import app.core.Invite;
import app.core.Ticket;
import app.location.api.Component;

/**
 * Listener for invites added to or removed from tickets.
 */

public interface CardUpdateListener extends Component {

	public void         onRefresh();
	/**
	 * Receives the ticket and the invite that was added to it.
	 */
	public void         onInviteAdded(Ticket ticket, Invite invite);
	public void         onInviteRemoved(Ticket ticket, Invite invite);
}
