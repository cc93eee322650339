/*
 * Handles a tap in the ticket action dialog built by BrirotoListFragment. It looks the ticket up
 * by its ID in the session's history manager, then resends a copy, extends it or expires it. The
 * length of the action array decides whether this is a resend, and for the two-item list the
 * tapped index picks extend (0) or expire (any other). If the ticket is no longer found, nothing
 * is done. In every case the owner's dialog reference is cleared afterwards.
 */
package app.detail;

import android.content.DialogInterface;

import com.welriria.app.BrirotoManager;

import app.sync.HistoryManager;
import app.sync.Session2;
import app.sync.Ticket;

public class BrirotoActionListener implements DialogInterface.OnClickListener {

	public BrirotoActionListener(BrirotoListFragment owner, String[] actions,
			String ticketId) {
		super();
		this.owner = owner;
		this.actions = actions;
		this.ticketId = ticketId;
	}

	public final BrirotoListFragment owner;
	public final String[] actions;
	public final String ticketId;

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		dialog.cancel();

		// A single item in the array means the ticket stopped or failed,
		// so we send a fresh copy of it in place of the old one.
		// 
		if (actions.length == 1) {
			BrirotoManager.shareFragment = this.owner;
			BrirotoManager manager = BrirotoManager.getInstance();
			Ticket ticket = (Ticket) ((Session2) manager.briroto).getHistoryManager().getTicketById(ticketId);
			if (ticket != null) {
				Ticket copy = (Ticket) ticket.clone();
				// manager.duration holds seconds (showTimer stores picker milliseconds divided by
				// 1000), so 3600 becomes 3,600,000 ms here.
				long duration = manager.duration * 1000;
				copy.startTicket(duration, null, null);
				copy.setProperty(100L, manager.trackingMessage);
				((Session2) manager.briroto).sendTicket(copy);
				ticket.requestUpdate();
			}
		}
		else if( which == 0 ) { // extend
			BrirotoManager manager = BrirotoManager.getInstance();
			Ticket ticket = (Ticket) ((Session2) manager.briroto).getHistoryManager().getTicketById(ticketId);
			if (ticket != null) {
				long duration = manager.duration * 1000;
				ticket.startTicket(duration, null, null);
			}
		} else { // expire
			BrirotoManager manager = BrirotoManager.getInstance();
			Ticket ticket = (Ticket) ((Session2) manager.briroto).getHistoryManager().getTicketById(ticketId);
			if (ticket != null) {
				// A zero-length start is the engine's expiry.
				ticket.start();
			}
		}
		this.owner.actionDialog = null;
	}
}
