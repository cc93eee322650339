/*
 * Contract through which an arrival provider reports a ticket whose destination has been reached.
 */
package app.sync;

import app.location.api.Component;

public interface ArrivalListener extends Component {

    public abstract void onArrival(app.core.Ticket ticket);

}
