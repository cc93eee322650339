package app.sync;

/**
 * Running it removes the store from its host, and execute() always returns false.
 */
public class TicketRetryTask extends BaseJob
{
    public TicketStoreHost    storeHost;
    public TicketStore   store;

    public
    TicketRetryTask(MapHost s, TicketStoreHost g, TicketStore i, Session3 h, TicketInfo m)
    {
        super(s, h, m,true);
        storeHost = g;
        store = i;
    }

    @Override
    public boolean                         execute()
    {
        storeHost.removeStore(store);
        return false;
    }
}
