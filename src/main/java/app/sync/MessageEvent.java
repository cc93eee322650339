package app.sync;

import app.location.api.Component;

/**
 * A text message the SMS inbox passed to the session (event 65543): sent or received, when, the
 * other party's address and the text.
 */
public class MessageEvent implements Component
{
    public boolean incoming;
    public long time;
    public String address;
    public String body;

    public MessageEvent(boolean incoming, long time, String address, String body)
    {
        this.incoming = incoming;
        this.time = time;
        this.address = address;
        this.body = body;
    }
}
