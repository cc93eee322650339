/*
 * A Component that holds pid, a name and a RuleFilter value, each set by the constructor.
 */
package app.sync;

import app.location.api.RuleFilter;
import app.location.api.Component;

public class TicketEntry implements Component
{
    public long pid;

    public String name;

    public RuleFilter value;

    public TicketEntry(long timestamp, long pid, String name, RuleFilter value)
    {
        this.pid = pid;
        this.name = name;
        this.value = value;
    }
}
