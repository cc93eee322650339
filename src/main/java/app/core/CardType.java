package app.core;

import app.device.SortableVector;
import app.device.SynchronizedMap;
import app.location.api.Component;
import app.location.api.RuleFilter;

/**
 * A kind of card as the server describes it (cards/types), with the notification items of its
 * activity, each keyed by its "type".
 */
public class CardType implements Component
{
    public String name;
    public SortableVector<RuleFilter> tickets = new SortableVector<RuleFilter>();
    public SynchronizedMap<String, RuleFilter> ticketsById = new SynchronizedMap<String, RuleFilter>();

    public void setName(String name)
    {
        this.name = name;
    }
}
