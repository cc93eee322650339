/*
 * A marker interface: a kind of Component that adds no methods.
 */
package app.sync;

import app.location.api.Component;

public interface TicketListener extends Component
{
}
