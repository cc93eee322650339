/*
 * Contract for a component that submits and cancels tickets, takes an event owner and a session,
 * handles a response batch, and can be flushed or stopped.
 */
package app.sync;

import app.core.Ticket;
import app.core.EventSource;
import app.location.api.Component;
import app.location.api.RuleFilter;

public interface Transport extends Component
{
    public abstract void submit(Ticket obj);
    public abstract void attachListener(EventSource owner);
    public abstract void setSession(ArrivalListener context);
    public abstract void cancel(Ticket obj);
    public abstract void handleResponse(RuleFilter batch);
    public abstract void stop();
    public abstract void flush();
}
