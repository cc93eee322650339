package app.sync;

/**
 * Running it removes the member (store) from its group (host).
 */
public class TicketRetryTask extends BaseJob
{
    public CardContainer    storeHost;
    public TicketStore   store;

    public
    TicketRetryTask(MapHost s, CardContainer g, TicketStore i, Session3 h, ExpiringRecord m)
    {
        super();
        storeHost = g;
        store = i;
    }

    @Override
    public void                         execute()
    {
        storeHost.removeCard(store);
    }
}
