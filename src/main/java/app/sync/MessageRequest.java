package app.sync;

import app.core.EventSource;
import app.device.DeviceInfo;
import app.location.api.RuleFilter;

/**
 * Creates an invite or a location request on the server. Once the server answers, the callback
 * hears of it as an event of the given type with itself as the data: pending when the server left
 * the sending to the app (the invite is then in status 3, which BrirotoManager.sendInvites sends),
 * sent when the server sent it, or failed.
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
     * Sets up the reply holder; called by the subclass constructors once the fields are set.
     */
    public void prepare()
    {
        reply = new ReplyParser2(true, false);
        request = reply;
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
        callback.onEvent(context, type, failureEvent, callback);
    }

    @Override
    public boolean isReady()
    {
        boolean ok = "ok".equals(reply.title);
        ShareTarget invite = (ShareTarget) payload;
        if (ok) {
            RuleFilter response = reply.responseLog == null ? null : reply.responseLog.root;
            if (response != null && invite != null) {
                invite.code = ((JsonValue) response).getString("code");
                invite.url = ((JsonValue) response).getString("url");
                String status = ((JsonValue) response).getString("status");
                // "client": the server made the invite and the app sends it
                invite.status = "client".equals(status) ? 3 : ShareTarget.parseStatus(status == null ? "" : status);
            }
            onDone();
        } else if (invite != null) {
            invite.status = 8;
        }
        int event = !ok ? failureEvent : invite != null && 3 == invite.status ? pendingEvent : successEvent;
        callback.onEvent(context, type, event, callback);
        return ok;
    }
}
