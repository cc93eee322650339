package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.location.api.Coordinates;
import app.core.Trigger;
import app.device.SynchronizedMap;
import app.location.api.Session;

import java.util.Enumeration;

public class RefreshController implements Refresher
{
    public static class ChangeListener implements Event
    {
        public RefreshController owner;
        public CompositeSource host;

        @Override
        public void onEvent(EventSource source, int group, int id, Object info)
        {
            if (8 == group)
            {
                if ((0x20 & id) != 0)
                {
                    owner.handleUpdate((Session)info);
                }
            }
        }
    }

    public CompositeSource host;
    public SynchronizedMap<String, Session> pendingItems;
    public SynchronizedMap<String, Coordinates> sessions;
    public StateListener listener;
    public double interval;

    /**
     * Hands every pending session to the presence tracker, then drops it from both maps. Removal
     * uses the session's id, not the enumeration key. The host must be a LocationManager2 and every
     * session a LocationFix.
     */
    public void clearExpired()
    {
        String key;
        Enumeration en = pendingItems.keys();
        while (en.hasMoreElements())
        {
            key = (String)en.nextElement();
            Session session = pendingItems.get(key);
            // A key can map to null by the time it is read, so it is skipped.
            if (null == session)
            {
                continue;
            }

            // Hand over to tracker:
            ((LocationManager2)host).tracker.addSession(session);
            pendingItems.remove(((LocationFix)session).id);
            sessions.remove(((LocationFix)session).id);
        }
    }

    public void handleUpdate(Session session)
    {
        if (null == session)
        {
            return;
        }

        // Only sessions still tracked in sessions can fire the departure trigger.
        if (null == sessions.get(((LocationFix)session).id))
        {
            return;
        }

        if (null != listener)
        {
            // The listener must be a DepartureListener. Its trigger is fired and then removed, so
            // later updates do not fire it again.
            TriggersManager.DepartureListener departure = (TriggersManager.DepartureListener)listener;
            TriggersManager manager = departure.manager;
            Trigger trigger = departure.trigger;
            manager.activateTrigger(trigger);

            // No longer need to listen to this trigger:
            manager.removeTrigger(trigger);
        }
    }

    public ChangeListener callback;

    public RefreshController()
    {
        interval = 60.0;
    }
}
