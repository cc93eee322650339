package app.sync;

import app.core.EventSource;

/**
 * Work on an invite that the server did not send itself.
 */
public class InviteTasks
{
    /**
     * Hands a card invite to the app for sending: the invite (with the code and url the server gave
     * it) goes to status 2 ("client"), and the card item's listeners hear the pending event. The
     * app sends it and reports the outcome through ShareTarget.complete.
     */
    public static class SendTask
    {
        public MapHost context;
        public InviteContext invite;
        public EventSource source;
        public int type;
        public int pendingEvent;

        public SendTask(MapHost context, String text, InviteContext invite, EventSource source, int type,
                int pendingEvent, int successEvent, int failureEvent)
        {
            this.context = context;
            this.invite = invite;
            this.source = source;
            this.type = type;
            this.pendingEvent = pendingEvent;
            if (text != null) {
                ((ShareTarget) invite).setMessage(text);
            }
        }

        public void execute()
        {
            ((ShareTarget) invite).status = 2;
            source.onEvent(context, type, pendingEvent, source);
        }
    }
}
