package app.core;

import app.location.api.Component;

/**
 * A member of a group: the user and the ticket that user shares into the group. app.sync.TicketStore
 * is the engine's side of it (PoiEntry, ViewerSource).
 */
public interface Member extends Component
{
    Assignment getOwner();

    Ticket getCursor();
}
