/*
 * An updater tied to one invite. For each received item, its callback copies the data into the
 * invite and fires a kind-22 event with bit 2048 on the card manager. On failure it either flushes
 * the updater or removes the invite's route.
 */
package app.sync;

import app.location.api.RuleFilter;

import app.core.EventSource;
public class TicketAccess extends ActivityUpdater
{

    public ServiceListener2 invite;

    public static class AccessCallback extends ActivityUpdater.ActivityListener<TicketAccess>
    {
        public AccessCallback(TicketAccess access)
        {
            owner = access;
        }

        @Override
        public void onItem(BaseRequest2 challenge, RuleFilter object)
        {
            TicketAccess access = owner;
            ModelUpdater.applyObject( access.invite, object );
            access.target.onEvent( access.host, 22, 2048, access.invite );
        }

        @Override
        public void onFailure(BaseRequest2 challenge, String err)
        {
            // Only the "invalid_access" error flushes the updater; any other error removes the
            // invite's route from the target instead.
            if ( err.equals( "invalid_access" ) == true ) {
                owner.flush();
            } else {
                TicketAccess access = owner;
                access.target.removeRoute( access.invite );
            }
        }
    }

    public TicketAccess(MapHost host,
                        CardManager target,
                        ServiceListener2 invite)
    {
        super();
        this.host = host;
        this.target = target;
        this.invite = invite;
    }
}
