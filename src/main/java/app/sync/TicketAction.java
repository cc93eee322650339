/*
 * Marker type that joins Position and Handler2 for ticket actions and adds no members.
 */
package app.sync;

import app.location.api.Handler2;
import app.location.api.Position;

public interface TicketAction extends Position, Handler2 {

}
