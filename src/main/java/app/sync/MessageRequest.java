package app.sync;

import app.core.EventSource;
import app.device.DeviceInfo;
import app.location.api.RuleFilter;

/**
 * Creates an invite or a location request on the server. The callback hears the request as
 * pending when it is prepared, then as sent or failed, each an event of the given type.
 */
public abstract class MessageRequest extends BaseRequest
{
    public EventSource callback;
    public MapHost context;
    /** The invite being created; the reply's code and url go into it. */
    public InviteContext payload;
    /** The message sent with the invite. */
    public String text;
    public int type;
    public int pendingEvent;
    public int successEvent;
    public int failureEvent;
    public ReplyParser2 reply;

    /**
     * How a message sent by the device (an SMS) turned out.
     */
    public interface ResultCallback
    {
        void onComplete(boolean sent, int code, String message, Object data);
    }

    /**
     * Sets up the reply holder and reports the request as pending; called by the subclass
     * constructors once the fields are set.
     */
    public void prepare()
    {
        reply = new ReplyParser2(true, false);
        request = reply;
        callback.onEvent(context, type, pendingEvent, payload);
    }

    /**
     * Appends the path, e.g. "tickets/42/create_invite".
     */
    public abstract void appendBase(StringBuilder path);

    /**
     * Called after the invite got its code and url, before the callback hears of it.
     */
    public void onDone()
    {
    }

    @Override
    public boolean appendTo(StringBuilder path)
    {
        appendBase(path);
        return false;
    }

    @Override
    public int getStatus()
    {
        return 2;
    }

    /**
     * {"type", "name", "address", "text", "locale", "region"}, name, address and text only when
     * known.
     */
    @Override
    public String getMessage()
    {
        JsonValue body = new JsonValue(2);
        if (payload != null) {
            ShareTarget invite = (ShareTarget) payload;
            body.putString("type", ShareTarget.typeName(invite.type));
            if (invite.name != null) {
                body.putString("name", invite.name);
            }
            if (invite.address != null) {
                body.putString("address", invite.address);
            }
        }
        if (text != null) {
            body.putString("text", text);
        }
        body.putString("locale", DeviceInfo.getDefaultLocale());
        body.putString("region", DeviceInfo.getLocaleTag());
        return TimeFormat.serialize(body);
    }

    /**
     * The request is dropped without a reply: the callback hears it as failed.
     */
    @Override
    public void cancel()
    {
        callback.onEvent(context, type, failureEvent, payload);
    }

    @Override
    public boolean isReady()
    {
        boolean ok = "ok".equals(reply.title);
        if (ok) {
            RuleFilter response = reply.responseLog == null ? null : reply.responseLog.root;
            if (response != null && payload != null) {
                ((ShareTarget) payload).code = ((JsonValue) response).getString("code");
                ((ShareTarget) payload).url = ((JsonValue) response).getString("url");
            }
            onDone();
        }
        callback.onEvent(context, type, ok ? successEvent : failureEvent, payload);
        return ok;
    }
}
