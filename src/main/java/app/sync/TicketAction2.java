/*
 * Completes an invite for a member card. ResultListener waits on the session for a saved ticket
 * with a matching code, then calls deliverResult on its owning TicketAction2. deliverResult stores
 * the ticket on the invite and raises event 24 on the target card. The listener removes itself
 * after either a match or a failure event, so it acts once.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.core.SortableItem;
import app.device.StringUtils;

public class TicketAction2 extends ActivityUpdater 
{
    
    public TicketAction2(MapHost context,
                         CardListener target,
                         CardData invite)
    {
        this.host = context;
        
        this.target2 = target;
        
        this.invite = invite;
    }
    
    /**
     * Stores the result on the invite, then notifies the target card with event 24 and flag 4,
     * passing the card itself as the object.
     */
    public final void deliverResult(ExpiringRecord result) {
        CardData card;
        card = (CardData) invite; 
        card.ticket = result;
        
        int flags;
        flags = 4;
        
        Event listener = target2;
        listener.onEvent(host,
                 24,
                 flags,
                 listener);
    }
    
    public CardListener target2;
    
    public CardData invite;
    
    /**
     * Session listener that finishes or abandons one TicketAction2, matched by invite code.
     */
    public static class ResultListener
                                             implements Event
    {
        
        public ResultListener(TicketAction2 owner,
                              String inviteCode)
        {
            this.owner = owner;
            
            this.inviteCode = inviteCode;
        }
        
        @Override
        public void onEvent(EventSource dispatcher, int id, int flags, Object obj) {
            boolean match;
            // Event 1 is handled only with flag 0x100000 set and only for a ticket whose code
            // equals inviteCode; anything else returns early, leaving the listener registered.
            if (1 == id) {
                match = 0 != (flags & 0x100000);
                if (!match) {
                    return;
                }
                SortableItem saved = (SortableItem) obj;

                String savedCode = ((Ticket) saved.getTicket()).code;
                if (!StringUtils.equal(savedCode, inviteCode)) {
                    return;
                }
                Ticket ticket = (Ticket) saved.getTicket();
                
                // The saved ticket is marked as not stale and given the invite's description as
                // its reference before it is delivered.
                ticket.stale = false;
                
                TicketAction2 owner = this.owner;
                CardData invite = (CardData) owner.invite;
                String description = invite.description;
                ticket.reference = description;
                
                Session2 client = (Session2) dispatcher;
                // The role is attached only when the session has started.
                if (client.started) {
                    UserManager list;
                    list = client.getUserManager();
                    list.attachRole(saved);
                }

                ExpiringRecord item = (ExpiringRecord) saved.getTicket();
                owner.deliverResult(item);
                
                // Unregisters before flushing the job queue.
                client.removeListener(this);
                
                client.jobQueue.flush();
            }
            else if (2 == id) {
                // Event 2 with flag 2 clears the card's active invite and unregisters without
                // delivering a result.
                match = 0 != (flags & 2);
                if (!match) {
                    return;
                }
                CardMember card = (CardMember) owner.target2;
                card.setActiveHandle((CardData) null);
                StringUtils.detach(this);
                dispatcher.removeListener(this);
            }
        }
        
        
        public TicketAction2 owner;
        
        public String inviteCode;
    }
}
