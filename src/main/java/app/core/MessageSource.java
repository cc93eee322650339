package app.core;

import app.location.api.Component;

/**
 * One event of a card's activity feed (app.sync.TicketData).
 */
public interface MessageSource extends Component
{
}
