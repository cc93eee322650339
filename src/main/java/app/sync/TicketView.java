package app.sync;

import app.location.api.Element;

/**
 * Marker interface, adding nothing to Element.
 */
public interface TicketView extends Element
{
}
