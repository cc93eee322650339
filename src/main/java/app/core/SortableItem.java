package app.core;

import app.location.api.Component;

/**
 * A user with one of that user's tickets, as an event carries them (a decoded invite or request).
 */
public interface SortableItem extends Component
{
    Assignment getUser();

    Ticket getTicket();
}
