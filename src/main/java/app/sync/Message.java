package app.sync;

import app.core.MessageSource;
import app.device.StringUtils;
import app.location.api.RuleFilter;

public class Message implements TrackingListener
{
    public String id;
    public String label;
    public String type;
    public String url;
    public String text;
    public long time;
    public boolean pending;

    /**
     * src must be a TicketData. type takes the display name, text is set only when extras exist,
     * and label stays null until setLabel.
     */
    public Message(MessageSource src, boolean pending2)
    {
        id = ((TicketData) src).userId;
        TicketData data = (TicketData) src;
        type = data.displayName;
        url = data.avatarUrl;
        String email = data.email;
        time = data.lastSync;
        RuleFilter extras = data.extras;
        if (extras != null) {
            StringUtils.trace("msg");
            text = ((JsonValue)extras).getString("msg");
        }
        pending = pending2;
    }

    public String getType()
    {
        return type;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void onSent(String ticketId)
    {
    }
}
