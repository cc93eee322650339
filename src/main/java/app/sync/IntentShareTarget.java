package app.sync;

import app.device.SortableVector;
import app.location.api.Component;
import app.location.api.RuleFilter;

/**
 * A share target that is sent as an Android Intent (TicketShare.buildIntent): its action, target
 * package and class, MIME type, flags and extras (Attributes whose text values may hold the
 * %...% tokens of TicketShare.formatMessage).
 */
public class IntentShareTarget implements Component
{
    public String id;
    public Stateful icon;
    public String subtype;
    public RuleFilter data;
    public String action;
    public String packageName;
    public String className;
    public String mimeType;
    public int flags;
    public SortableVector<Attribute> extras = new SortableVector<Attribute>();
}
