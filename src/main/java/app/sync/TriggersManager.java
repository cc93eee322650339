package app.sync;

import app.device.FileStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.device.ThreadBound;
import app.location.api.Collector;
import app.location.api.Component;
import app.location.api.Coordinates;
import app.location.api.ItemCollection;
import app.location.api.Observer;
import app.location.api.RuleFilter;
import app.location.api.Session;
import app.core.Condition;
import app.core.DepartureTrigger;
import app.core.Event;
import app.core.EventSource;
import app.core.Ticket;
import app.core.Trigger;
import app.device.PlatformProximityProvider;
import java.util.Vector;

public class TriggersManager implements Syncable
{
    public EventBus engine;
    public TriggerListener listener;
    public MapHost host;
    public ProxyBackend proxy;
    public DelayScheduler delayer;
    /**
     * triggers and triggersById hold the same triggers. loadTrigger adds to both, and
     * unloadTrigger removes from both.
     */
    public SortableVector<Trigger> triggers;
    public SynchronizedMap<String,Trigger> triggersById;
    public StorageUnit storage;
    /**
     * pendingTriggers is only non-null while active is false.
     */
    public SortableVector<Trigger> pendingTriggers;
    public SynchronizedMap<Trigger,Transport> platformProxies;
    public SynchronizedMap<Trigger,RefreshController> departureTriggers;
    public boolean active;
    /**
     *
     * Constructor
     *
     */
    public TriggersManager()
    {
        // Only the containers are made here. proxy, delayer and listener come from start, which
        // must run before any trigger is loaded.
        triggers = new SortableVector<Trigger>();
        triggersById = new SynchronizedMap<String,Trigger>();
        platformProxies = new SynchronizedMap<Trigger,Transport>();
        departureTriggers = new SynchronizedMap<Trigger,RefreshController>();
        storage = new StorageUnit();
        StringUtils.checkName("TriggersManager");
        engine = new EventBus("TriggersManager");
        active = false;
    }
    /**
     *
     * Saves the active triggers to disk.
     *
     */
    public final void saveTriggers()
    {
        JsonValue   root;
        JsonValue   list;
        Trigger     t;
        JsonValue   node;
        Vector      elements;
        FileStore   store;
        int         i;
        int         size;

        root = new JsonValue(2);
        size = triggers.size();
        list = new JsonValue(1);
        for (i = 0; i < size; i += 1)
        {
            t = (Trigger)triggers.elementAt(i);
            node = new JsonValue(2);
            t.writeTo(node, 0);
            elements = list.elements;
            // If the list has no elements vector, the nodes are dropped and an empty list is
            // written.
            if (null != elements)
            {
                elements.addElement(node);
            }
        }
        StringUtils.checkName("triggers");
        root.putValue("triggers", list);
        store = storage.storage;
        // Nothing is written when storage has no store.
        if (null != store)
        {
            StorageUnit.saveTo(store, storage.key, root);
        }
    }

    /**
     *
     * Loads the trigger events returned by the server.
     *
     * @param eventList The list of events.
     *
     */
    public final void loadTriggerEvents(RuleFilter eventList)
    {
        Vector          elements;
        int             size;
        Object          o;
        int             i;
        JsonValue       node_0;
        RuleFilter      node_1;
        RuleFilter      node_2;
        String          type;
        Trigger         t;

        elements = ((JsonValue)eventList).elements;
        // A list with no elements vector is read as empty.
        if (null == elements)
        {
            size = 0;
        }
        else
        {
            size = elements.size();
        }
        for (i = 0; i < size; i += 1)
        {
            o = elements.elementAt(i);
            StringUtils.checkName("event");
            node_0 = (JsonValue)o;
            node_1 = node_0.getElement("event");
            if (null != node_1)
            {
                node_2 = ((JsonValue)node_1).getElement("rule");
                if (null != node_2)
                {
                    type = ((JsonValue)node_2).getString("type");
                    // Only geo_circle and eta rules are loaded. Other types are skipped. These
                    // triggers get no alarms and are not written to disk.
                    if (StringUtils.equal(type, "geo_circle"))
                    {
                        t = new GeoInvite();
                        ((GeoInvite)t).readFrom(node_0);
                        loadTrigger(t, false);
                    }
                    else if (StringUtils.equal(type, "eta"))
                    {
                        t = new InviteEvent();
                        ((InviteEvent)t).readFrom(node_0);
                        loadTrigger(t, false);
                    }
                }
            }
        }
        // This is sent even when the list was empty or absent.
        onEvent(host, 15, 8, null);
    }
    /**
     *
     * Loads the active triggers from disk.
     *
     */
    public final void restoreTriggers()
    {
        RuleFilter  root;
        RuleFilter  rawList;
        Trigger     t;
        boolean     go;
        int         i;
        int         size;
        JsonValue   list;
        JsonValue   eventNode;
        int         type;
        HistoryManager  account;
        String      ticketId;
        Ticket      ticket;
        TicketStatusRecord  record;
        TicketConfig        config;

        root = storage.load();
        if (null != root)
        {
            StringUtils.checkName("triggers");
            rawList = ((JsonValue)root).getElement("triggers");
            if (null != rawList)
            {
                list = (JsonValue)rawList;
                size = list.size();
                for (i = 0; i < size; i += 1)
                {
                    eventNode = (JsonValue)list.getElement(i);
                    // Type codes 1 to 4 choose the class to build. Any other code skips the entry.
                    type = (int)eventNode.getLong("type");
                    switch (type)
                    {
                        case 1:
                            t = new GeoTrigger();
                            break;
                        case 2:
                            t = new TimedItem();
                            break;
                        case 3:
                            t = new TicketStatusRecord();
                            break;
                        case 4:
                            t = new TicketConfig();
                            break;
                        default:
                            continue;
                    }
                    t.readFrom(eventNode);
                    // Entries that come back with an empty key are not loaded.
                    if (!(StringUtils.isEmpty(t.getId())))
                    {
                        go = true;
                        switch (type)
                        {
                            case 3:
                                record = (TicketStatusRecord)t;
                                account = ((Session2)host).getHistoryManager();
                                ticketId = record.etaTicketId;
                                ticket = account.getTicketById(ticketId);
                                // A ticket with state 64 is treated like a missing one, and the
                                // trigger is not restored.
                                if ((null != ticket) &&
                                    (64 != ((app.sync.Ticket)ticket).state))
                                {
                                    //
                                    // Found the ticket.
                                    //
                                    record.etaTicket = (ExpiringRecord)ticket;
                                }
                                else
                                {
                                    //
                                    // We can't finish this if the
                                    // ticket is missing or isn't
                                    // alive.
                                    //
                                    go = false;
                                }
                                break;
                            case 4:
                                config = (TicketConfig)t;
                                account = ((Session2)host).getHistoryManager();
                                ticketId = config.ticketKey;
                                ticket = account.getTicketById(ticketId);
                                if ((null != ticket) &&
                                    (64 != ((app.sync.Ticket)ticket).state))
                                {
                                    //
                                    // Found the ticket.
                                    //
                                    config.ticket = ticket;
                                }
                                else
                                {
                                    //
                                    // We can't finish this if the
                                    // ticket is missing or isn't
                                    // alive.
                                    //
                                    go = false;
                                }
                                break;
                            default:
                                break;
                        }
                        if (go)
                        {
                            // Restored triggers get their alarms again. The file is rewritten
                            // once the whole list is loaded.
                            loadTrigger(t, true);
                        }
                    }
                }
                saveTriggers();
            }
        }
    }
    /**
     *
     * Attaches to the host and restores the saved triggers.
     *
     * @param host network context.
     *
     */
    public void start(MapHost host)
    {
        BatchSyncManager networkQueue;
        EventCallback internalCallback;
        TriggersRequest triggersRequestTrigger;
        DelayScheduler scheduler;
        TriggerListener ticketListener;

        //
        // We always need to save these.
        //
        this.host = host;
        // active mirrors whether the account has been restored. If it is false, triggers queue
        // until TriggerListener sees the restore event.
        this.active = ((Session2)host).getHistoryManager().restored;
        if (!((Session2)host).config.isForceProximity())
        {
            proxy = new PlatformProxy();
        }
        else
        {
            proxy = new LocalProxy();
        }
        // proxy, delayer and listener are all built before restoreTriggers runs, because
        // loadTrigger uses each of them.
        proxy.attach(host, this);
        delayer = new DelayScheduler();
        scheduler = delayer;
        scheduler.host = host;
        scheduler.manager = this;
        scheduler.handler = new ThreadBound();
        scheduler.pending = new SynchronizedMap<String, Runnable>();
        listener = new TriggerListener();
        ticketListener = listener;
        ticketListener.source = host;
        ticketListener.manager = this;
        ticketListener.fences = new SynchronizedMap<Ticket, String>();
        ticketListener.source.addListener(ticketListener.asListener());
        // Storage must be started before restoreTriggers, since that reads from storage.load.
        storage.start(((Session2)host).contextHolder, ((Session2)host).storageKey, null, "triggers_v2");
        if (active)
        {
            restoreTriggers();
        }
        else
        {
            pendingTriggers = new SortableVector<Trigger>();
        }
        // The server's trigger list is requested here. Success goes to loadTriggerEvents, and
        // failure dispatches 15/16.
        if (null != host)
        {
            networkQueue = ((Session2)host).jobQueue;
            StringUtils.wrap(this);
            internalCallback = new EventCallback(this);
            triggersRequestTrigger = new TriggersRequest(internalCallback);
            networkQueue.enqueue(triggersRequestTrigger, false, true);
        }
    }
    /**
     *
     * Adds a trigger that will receive callbacks to this object.
     *
     * @param trigger The trigger to add.
     *
     */
    public void addTrigger(Trigger trigger)
    {
        String  key;

        if ((null != trigger) &&
            (null != host))
        {
            key = trigger.getId();
            if ((!(StringUtils.isEmpty(key))) &&
                (!(triggersById.containsKey(key))))
            {
                switch (trigger.getType())
                {
                    case 3:
                        // Types 3 and 4 need a ticket whose state has a bit of 0x12 set. Otherwise
                        // the trigger is dropped without a trace.
                        if ((null == ((TicketStatusRecord)trigger).etaTicket) ||
                            (0 == (((app.sync.Ticket)(((TicketStatusRecord)trigger).etaTicket)).state &
                                   0x12)))
                        {
                            //
                            // Don't create if we don't have a ticket we
                            // can work with.
                            //
                            return;
                        }
                        break;
                    case 4:
                        if ((null == ((TicketConfig)trigger).ticket) ||
                            (0 == (((app.sync.Ticket)(((TicketConfig)trigger).ticket)).state &
                                   0x12)))
                        {
                            //
                            // Don't create if we don't have a ticket we
                            // can work with.
                            //
                            return;
                        }
                        break;
                    case 5:
                        //
                        // Don't set up a departure trigger without a
                        // center point.
                        //
                        if (null == ((DepartureTrigger)(trigger)).getCenter())
                        {
                            return;
                        }
                        break;
                }
                // Once active, the trigger is set up and saved at once. Before that it only waits
                // in pendingTriggers, which is not written to disk.
                if (active)
                {
                    loadTrigger(trigger, true);
                    saveTriggers();
                }
                else
                {
                    pendingTriggers.addElement(trigger);
                }
            }
        }
    }
    /**
     *
     * Callback for the geofence listener.
     *
     * @param session The Entry Session object.
     *
     */
    @Override
    public void onEnter(Session session)
    {
        Trigger t;

        t = triggersById.get(((LocationFix)session).id);
        if (null == t)
        {
            return;
        }
        dispatchEvent(t, 1);
    }
    /**
     *
     * Callback for the geofence listener.
     *
     * @param session The Exit Session object.
     *
     */
    @Override
    public void onExit(Session session)
    {
        Trigger t;

        t = triggersById.get(((LocationFix)session).id);
        if (null == t)
        {
            return;
        }
        dispatchEvent(t, 2);
    }
    /**
     *
     * Packages a trigger for removal from the queue.
     *
     * @param trigger The trigger to remove.
     *
     */
    public void removeTrigger(Trigger trigger)
    {
        String  key;
        Trigger t;

        if ((null != trigger) &&
            (null != host))
        {
            key = trigger.getId();
            //
            // Make sure we actually have this in the table.
            //
            t = triggersById.get(key);
            // Once active, only triggers in triggersById are handled. Any other trigger returns here.
            if ((null == t) && active)
            {
                return;
            }
            if (active)
            {
                unloadTrigger(t, false);
                saveTriggers();
            }
            else
            {
                pendingTriggers.removeElement(trigger);
            }
        }
    }
    /**
     *
     * Removes the trigger with the given ID.
     *
     * @param id The ID of the trigger to remove.
     *
     */
    public final void removeTriggerById(String id)
    {
        Trigger t;

        if (null == id)
        {
            return;
        }
        t = triggersById.get(id);
        if (null == t)
        {
            return;
        }
        removeTrigger(t);
    }
    /**
     *
     * Takes down a specific trigger.
     *
     * @param t The Trigger to unload.
     * @param serverMessageSent True if no cancel request should be sent to the server.
     *
     */
    public final void unloadTrigger(Trigger t, boolean serverMessageSent)
    {
        // For types 4 and 5 the trigger must have been loaded with setup, so that platformProxies
        // or departureTriggers holds its entry. Types 6 and 7 send a cancel unless
        // serverMessageSent is true.
        DepartureTrigger departureTrigger;
        RefreshController pointRefresher;
        RefreshController.ChangeListener watcher;
        EventSource watchedSource;
        TimedItem timedTrigger;
        GeoTrigger pointTrigger;
        BatchSyncManager networkQueue;
        TriggerCallback internalCallback;
        String key;
        TriggerPathNode triggerPathNode;
        TicketStatusRecord timeTrigger;
        TriggerListener ticketListener;
        Ticket ticket;
        TicketConfig proxyTrigger;
        Transport proxyProvider;

        switch (t.getType())
        {
            case 1:
                pointTrigger = (GeoTrigger)t;
                proxy.removePoint(pointTrigger.getPoint());
                break;
            case 2:
                timedTrigger = (TimedItem)t;
                delayer.cancelTrigger(t.getId());
                break;
            case 3:
                timeTrigger = (TicketStatusRecord)t;
                ticketListener = listener;
                ticket = timeTrigger.etaTicket;
                // The ticket listener and fence are dropped before the timer is cancelled, so no
                // further ticket update reaches this trigger.
                ticket.removeListener(ticketListener.asListener());
                ticketListener.fences.remove(ticket);
                delayer.cancelTrigger(timeTrigger.getId());
                break;
            case 4:
                //
                // Cancel anything that's pending.
                //
                proxyTrigger = (TicketConfig)t;
                proxyProvider = platformProxies.get(proxyTrigger);
                platformProxies.remove(proxyTrigger);
                proxyProvider.flush();
                proxyProvider.stop();
                break;
            case 5:
                //
                // Cancel anything that's pending.
                //
                departureTrigger = (DepartureTrigger)t;
                pointRefresher = (RefreshController)departureTriggers.get(departureTrigger);
                departureTriggers.remove(departureTrigger);
                pointRefresher.clearExpired();
                pointRefresher.clearExpired();
                pointRefresher.sessions = null;
                pointRefresher.pendingItems = null;
                watcher = pointRefresher.callback;
                watchedSource = watcher.host;
                StringUtils.wrap(watcher);
                watchedSource.removeListener(watcher);
                pointRefresher.callback = null;
                break;
            case 6:
                if (!serverMessageSent)
                {
                    //
                    // Send a message to the server telling it
                    // to cancel this trigger.
                    //
                    networkQueue = ((Session2)host).jobQueue;
                    StringUtils.wrap(this);
                    internalCallback = new TriggerCallback(this, t);
                    key = t.getId();
                    triggerPathNode = new TriggerPathNode(internalCallback, key);
                    networkQueue.enqueue(triggerPathNode, false, true);
                }
                break;
            case 7:
                if (!serverMessageSent)
                {
                    //
                    // Send a message to the server telling it
                    // to cancel this trigger.
                    //
                    networkQueue = ((Session2)host).jobQueue;
                    StringUtils.wrap(this);
                    internalCallback = new TriggerCallback(this, t);
                    key = t.getId();
                    triggerPathNode = new TriggerPathNode(internalCallback, key);
                    networkQueue.enqueue(triggerPathNode, false, true);
                }
                break;
        }
        // The trigger leaves both containers and 15/2 is dispatched, whatever its type.
        triggers.removeElement(t);
        triggersById.remove(t.getId());
        onEvent(host, 15, 2, t);
    }
    /**
     *
     * Sets up any necessary alarms for a trigger and places it in
     * the triggers list.
     *
     * @param t The Trigger to load.
     * @param setupSettings Whether to set up the trigger's alarms and registrations.
     *
     */
    public final void loadTrigger(Trigger t, boolean setupSettings)
    {
        String key;
        TriggersRequest2 triggersRequestTrigger;
        GeoTrigger pointTrigger;
        InviteEvent regionTrigger;
        BatchSyncManager networkQueue;
        DepartureTrigger departureTrigger;
        TicketStatusRecord timeTrigger;
        TicketConfig proxyTrigger;
        TicketConfig config;
        RuleFilter configNode;
        Transport proxyProvider;
        RuleFilter item;
        JsonValue node;
        String typeString;
        ActionCallback triggerCallback;
        Coordinates coordinates;
        JsonValue rule;
        double latitude;
        RefreshController pd2;
        RefreshController.ChangeListener watcher;
        EventSource watchedSource;
        double longitude;
        double radius;
        String sessionId;
        LocationFix session;
        Ticket ticket;
        TriggerListener ticketListener;

        // put replaces any trigger already held under the same key. The triggers list, though,
        // gains another element.
        triggers.addElement(t);
        triggersById.put(t.getId(), t);
        if (setupSettings)
        {
            switch (t.getType())
            {
                case 1:
                    pointTrigger = (GeoTrigger)t;
                    proxy.addPoint(pointTrigger.getPoint());
                    break;
                case 2:
                    // The trigger is already in triggersById at this point. That matters because
                    // scheduleTrigger fires at once when the timestamp has passed, and fireTrigger
                    // then looks the key up in that map.
                    delayer.scheduleTrigger(((TimedItem)t).timestamp, t.getId());
                    break;
                case 3:
                    timeTrigger = (TicketStatusRecord)t;
                    ticket = timeTrigger.etaTicket;
                    ticketListener = this.listener;
                    key = t.getId();
                    ticket.addListener(ticketListener.asListener());
                    ticketListener.fences.put(ticket, key);
                    // This may fire the trigger and remove it before loadTrigger returns.
                    checkTimeTrigger(timeTrigger);
                    break;
                case 4:
                    proxyTrigger = (TicketConfig)t;
                    config = proxyTrigger;
                    configNode = config.config;
                    StringUtils.checkName("id");
                    proxyProvider = null;
                    node = (JsonValue)configNode;
                    typeString = node.getString("id");
                    // Any other id leaves the trigger loaded with no provider. updateTrigger then
                    // returns quietly for it.
                    if ("platform_prox".equals(typeString))
                    {
                        proxyProvider = new PlatformArrivalProvider();
                    }
                    else if ("auto_prox".equals(typeString))
                    {
                        proxyProvider = new AutoProxProvider();
                    }
                    else if ("hybrid_prox".equals(typeString))
                    {
                        proxyProvider = new HybridArrivalTracker();
                    }
                    if (null != proxyProvider)
                    {
                        //
                        // Create this guy and start submitting this ticket.
                        //
                        proxyProvider.setSession(new ProxyCallback(this, proxyTrigger));
                        proxyProvider.attachListener(host);
                        proxyProvider.handleResponse(node);
                        platformProxies.put(proxyTrigger, proxyProvider);
                        proxyProvider.submit(config.ticket);
                    }
                    break;
                case 5:
                    departureTrigger = (DepartureTrigger)t;
                    item = departureTrigger.getRule();
                    StringUtils.checkName("id");
                    node = (JsonValue)item;
                    if ("platform_departure".equals(node.getString("id")))
                    {
                        pd2 = new RefreshController();
                    }
                    else
                    {
                        pd2 = null;
                    }
                    if (null != pd2)
                    {
                        pd2.listener = new DepartureListener(this, departureTrigger);
                        pd2.sessions = new SynchronizedMap<>();
                        pd2.pendingItems = new SynchronizedMap<>();
                        pd2.host = ((Session2)host).getLocationManager();
                        pd2.callback = new RefreshController.ChangeListener();
                        watcher = pd2.callback;
                        watcher.host = pd2.host;
                        watcher.owner = pd2;
                        watchedSource = watcher.host;
                        StringUtils.wrap(watcher);
                        watchedSource.addListener(watcher);
                        // pd2.interval keeps its own default unless the rule carries
                        // departure_radius.
                        if ((null != node.members) &&
                            (node.members.containsKey("departure_radius")))
                        {
                            pd2.interval = node.getDouble("departure_radius");
                        }
                        departureTriggers.put(departureTrigger, pd2);
                        coordinates = departureTrigger.getCenter();
                        if (null != coordinates)
                        {
                            // The coordinates are joined with no separator. Latitude 12.5 and
                            // longitude 3.25 give "region:12.53.25".
                            sessionId = new StringBuilder().append("region:").append(coordinates.latitude()).append(coordinates.longitude()).toString();
                            latitude = coordinates.latitude();
                            longitude = coordinates.longitude();
                            radius = pd2.interval;
                            session = new LocationFix(latitude, longitude, radius, 3.0, sessionId);
                            pd2.sessions.put(sessionId, coordinates);
                            pd2.pendingItems.put(sessionId, session);
                            ((LocationManager2)pd2.host).tracker.addSession(session);
                        }
                    }
                    break;
                case 6:
                    // Types 6 and 7 are registered on the server. Success passes through
                    // replaceTrigger. Failure unloads without sending a cancel and dispatches
                    // 15/64.
                    rule = new JsonValue(2);
                    t.writeTo(rule, 0);
                    networkQueue = ((Session2)host).jobQueue;
                    StringUtils.wrap(this);
                    triggerCallback = new ActionCallback(this, t);
                    triggersRequestTrigger = new TriggersRequest2(triggerCallback, rule);
                    networkQueue.enqueue(triggersRequestTrigger, false, true);
                    break;
                case 7:
                    rule = new JsonValue(2);
                    regionTrigger = (InviteEvent)t;
                    regionTrigger.writeTo(rule, 0);
                    networkQueue = ((Session2)host).jobQueue;
                    StringUtils.wrap(this);
                    triggerCallback = new ActionCallback(this, regionTrigger);
                    triggersRequestTrigger = new TriggersRequest2(triggerCallback, rule);
                    networkQueue.enqueue(triggersRequestTrigger, false, true);
                    break;
            }
        }
        // Listeners hear 15/1 even when setupSettings is false.
        onEvent(host, 15, 1, t);
    }
    /**
     *
     * Re-evaluates the time trigger with the given ID.
     *
     * @param id The trigger ID.
     *
     */
    public final void unloadTriggerById(String id)
    {
        Trigger trigger;
        TicketStatusRecord timeTrigger;

        if (null == id)
        {
            return;
        }
        trigger = triggersById.get(id);
        if (null == trigger)
        {
            return;
        }
        // The trigger must be an ETA trigger (TicketStatusRecord). The check may fire it and remove it.
        timeTrigger = (TicketStatusRecord)trigger;
        if (null == timeTrigger)
        {
            return;
        }
        checkTimeTrigger(timeTrigger);
    }
    /**
     *
     * Processes a fired internal timer.
     *
     * @param timerId The ID of the timer that fired.
     *
     */
    public final void fireTrigger(String timerId)
    {
        // A timer can outlive its trigger, so unknown ids are ignored. Type 2 fires once and is
        // removed.
        Trigger trigger;
        TicketStatusRecord timeTrigger;
        TimedItem timedTrigger;

        if (null == timerId)
        {
            return;
        }
        trigger = triggersById.get(timerId);
        if (null == trigger)
        {
            return;
        }
        switch (trigger.getType())
        {
            case 2:
                timedTrigger = (TimedItem)trigger;
                activateTrigger(timedTrigger);
                removeTrigger(timedTrigger);
                break;
            case 3:
                timeTrigger = (TicketStatusRecord)trigger;
                checkTimeTrigger(timeTrigger);
                break;
        }
    }
    /**
     *
     * Checks whether a time trigger has reached its threshold.  This
     * may register new timers.
     *
     * @param t The ETA trigger to evaluate.
     *
     */
    public final void checkTimeTrigger(TicketStatusRecord t)
    {
        TicketStatusRecord t2 = t;
        Ticket ticket = t2.etaTicket;
        // An etaTime of 0 means no ETA yet. No timer is set, and the check runs again when the
        // ticket reports an update (event bit 0x100 in TriggerListener).
        if (0L == ((app.sync.Ticket)ticket).etaTime)
        {
            //
            // Waiting for the first update.
            //
            return;
        }
        long timeToArrival = ((app.sync.Ticket)ticket).getTimeLeft();
        long p = t2.threshold;
        int transitions = t2.transfers;
        // With transitions 2 the trigger fires once time left is above the threshold, and with 1
        // once it is below. Only transitions 1 sets a timer. Any other value does nothing until
        // the next check.
        if (2 == transitions)
        {
            if (timeToArrival > p)
            {
                //
                // Go active.  We have reached our threshold.
                //
                activateTrigger(t);
                removeTrigger(t);
            }
        }
        else if (1 == transitions)
        {
            if (timeToArrival < p)
            {
                //
                // Go active.  We have reached our threshold.
                //
                activateTrigger(t);
                removeTrigger(t);
            }
            else
            {
                //
                // We're still waiting -- set the next alarm.
                //
                delayer.cancelTrigger(t.getId());
                // The next check is set for the moment time left falls to the threshold. For
                // example, 600000 ms left and a threshold of 300000 gives server time + 300000,
                // plus 1000 below.
                timeToArrival = ((app.sync.Ticket)t2.etaTicket).getTimeLeft() -
                                t2.threshold;
                timeToArrival = ((Session2)host).getServerTime() + timeToArrival;
                //
                // We add a one-second delay to try and keep us from
                // going off too early.
                //
                timeToArrival += 1000L;
                delayer.scheduleTrigger(timeToArrival, t.getId());
            }
        }
    }
    /**
     *
     * Update the Ticket that the proxy is making a decision on.
     * This should be called every time the ticket receives an
     * update.
     *
     * @param id The trigger ID.
     * @param ticket The Ticket being submitted.
     *
     */
    public void updateTrigger(String id, Ticket ticket)
    {
        Trigger trigger;
        TicketConfig t;
        Transport proxyProvider;

        if (null == id)
        {
            return;
        }
        trigger = triggersById.get(id);
        if (null == trigger)
        {
            return;
        }
        if (!(trigger instanceof TicketConfig))
        {
            return;
        }
        t = (TicketConfig)trigger;
        if (null == t)
        {
            return;
        }
        proxyProvider = platformProxies.get(t);
        if (null == proxyProvider)
        {
            return;
        }
        proxyProvider.flush();
        proxyProvider.submit(ticket);
    }

    /**
     *
     * Replaces a trigger that has been stored on the server.  The type
     * should not be able to change.
     *
     * @param response Returned JsonValue trigger from the server.
     * @param old The old trigger.
     *
     */
    public final void replaceTrigger(RuleFilter response, Trigger old)
    {
        // addRule may change the key. The map entry is moved from the old key to the new one. The
        // triggers list holds the same object and needs no change.
        String key;

        key = old.getId();
        //
        // Reload it in the appropriate containers.
        //
        old.readFrom(response);
        triggersById.remove(key);
        triggersById.put(old.getId(), old);
        onEvent(host, 15, 32, old);
    }

    /**
     *
     * Handles the server's response to a trigger registration.
     *
     */
    public static class ActionCallback implements BaseRequest2.Callback
    {
        public TriggersManager manager;
        public Trigger trigger;
        public ActionCallback(TriggersManager manager, Trigger trigger)
        {
            this.manager = manager;
            this.trigger = trigger;
        }
        @Override
        public void onSuccess(BaseRequest2 request, RuleFilter response, RuleFilter response2)
        {
            manager.replaceTrigger(response, trigger);
        }
        @Override
        public void onFailure(BaseRequest2 request, String error)
        {
            TriggersManager m = manager;
            Trigger t = trigger;
            // true means no cancel is sent for a trigger the server never accepted.
            m.unloadTrigger(t, true);
            m.onEvent(m.host, 15, 64, t);
        }
    }
    /**
     *
     * Handles the server's response to a trigger cancellation.
     *
     */
    public static class TriggerCallback implements BaseRequest2.Callback
    {
        public TriggersManager manager;
        public Trigger trigger;
        public TriggerCallback(TriggersManager manager, Trigger trigger)
        {
            this.manager = manager;
            this.trigger = trigger;
        }
        @Override
        public void onSuccess(BaseRequest2 request, RuleFilter response, RuleFilter response2)
        {
            TriggersManager m = manager;
            Trigger t = trigger;
            m.onEvent(m.host, 15, 128, t);
        }
        @Override
        public void onFailure(BaseRequest2 request, String error)
        {
            TriggersManager m = manager;
            Trigger t = trigger;
            // The cancel failed, so the trigger is put back in the containers without new alarms
            // or a new registration.
            m.loadTrigger(t, false);
            m.onEvent(m.host, 15, 256, t);
        }
    }
    /**
     *
     * Callback for the triggers request.
     *
     */
    public static class EventCallback implements BaseRequest2.Callback
    {
        public TriggersManager manager;
        public EventCallback(TriggersManager manager)
        {
            this.manager = manager;
        }
        @Override
        public void onSuccess(BaseRequest2 request, RuleFilter response, RuleFilter response2)
        {
            manager.loadTriggerEvents(response);
        }
        @Override
        public void onFailure(BaseRequest2 request, String error)
        {
            TriggersManager m = manager;
            m.onEvent(m.host, 15, 16, null);
        }
    }
    /**
     *
     * Listens to account and ticket events for ticket-based triggers.
     *
     */
    public static class TriggerListener implements Event
    {
        public EventSource source;
        public TriggersManager manager;
        public SynchronizedMap<Ticket, String> fences;
        @Override
        public void onEvent(EventSource source, final int selector,
                            final int event, final Object arg)
        {
            Ticket ticket;
            TriggersManager m;
            int size;

            if (1 == selector)
            {
                // Selector 1 with bit 0x20 means the account has been restored.
                if (0 != (event & 0x20))
                {
                    //
                    // Register any triggers that were added before
                    // the account was restored.
                    //
                    m = manager;
                    if (!(m.active))
                    {
                        // active is set before the pending triggers are replayed. Otherwise
                        // addTrigger would queue them straight back into the list being read.
                        // Saved triggers are restored first, then the queued ones are loaded and
                        // saved.
                        m.active = true;
                        m.restoreTriggers();
                        size = m.pendingTriggers.size();
                        for (int i = 0; i < size; i += 1)
                        {
                            m.addTrigger((Trigger)m.pendingTriggers.elementAt(i));
                        }
                        m.pendingTriggers.removeAllElements();
                        // From here on pendingTriggers stays null. addTrigger and removeTrigger
                        // only use it while active is false.
                        m.pendingTriggers = null;
                    }
                }
                if (0 != (0x10000 & event))
                {
                    ticket = (Ticket)arg;
                    // Under selector 1 only fenced tickets are released. Under selector 4, bits 2
                    // and 0x4000000 release without that check.
                    if (fences.containsKey(ticket))
                    {
                        releaseFence(ticket);
                    }
                }
            }
            else if (4 == selector)
            {
                if (0 != (event & 2))
                {
                    ticket = (Ticket)arg;
                    releaseFence(ticket);
                }
                if (0 != (0x4000000 & event))
                {
                    ticket = (Ticket)arg;
                    releaseFence(ticket);
                }
                if (0 != (event & 0x100))
                {
                    ticket = (Ticket)arg;
                    // fences.get returns null for an unfenced ticket, and both called methods
                    // ignore a null id.
                    manager.unloadTriggerById(fences.get(ticket));
                }
                if (0 != (event & 0x40))
                {
                    ticket = (Ticket)arg;
                    manager.updateTrigger(fences.get(ticket), ticket);
                }
            }
        }
        public Event asListener()
        {
            StringUtils.wrap(this);
            return((Event)this);
        }
        public final void releaseFence(Ticket ticket)
        {
            // The trigger is removed while the fence mapping is still there, so the key can be
            // looked up. A null key from an unfenced ticket is ignored by removeTriggerById.
            manager.removeTriggerById(fences.get(ticket));
            ticket.removeListener(asListener());
            fences.remove(ticket);
        }
    }
    /**
     *
     * Schedules events to be fired at a later time.
     *
     */
    public static class DelayScheduler implements Component
    {
        public SynchronizedMap<String, Runnable> pending;
        public ThreadBound handler;
        public TriggersManager manager;
        public MapHost host;
        public void scheduleTrigger(long time, String timerId)
        {
            DelayedTask task;

            // time comes in as an absolute server time and is turned into a delay here. A delay of
            // zero or less fires on the caller's thread before this returns.
            time -= ((Session2)host).getServerTime();
            if (0L >= time)
            {
                //
                // Do this now.
                //
                manager.fireTrigger(timerId);
            }
            else
            {
                StringUtils.wrap(this);
                task = new DelayedTask(this, timerId);
                // There is one Runnable per timer id. cancelTrigger needs this entry to take the
                // callback back off the handler.
                pending.put(timerId, task);
                handler.handler.postDelayed(task, time);
            }
        }
        public void cancelTrigger(String timerId)
        {
            Runnable task;

            task = pending.get(timerId);
            if (null != task)
            {
                handler.handler.removeCallbacks(task);
                pending.remove(timerId);
            }
        }
        public static class DelayedTask implements Runnable
        {
            public String timerId;
            public DelayScheduler scheduler;
            public DelayedTask(DelayScheduler scheduler, String timerId)
            {
                this.scheduler = scheduler;
                this.timerId = timerId;
            }
            @Override
            public void run()
            {
                // The pending entry is cleared before firing, so a reschedule made during the fire
                // stores a fresh entry that is not lost.
                scheduler.pending.remove(timerId);
                TriggersManager.fireTriggerFor(scheduler.manager, timerId);
            }
        }
    }
    /**
     *
     * Fires the timer with the given ID on the given manager.
     *
     * @param manager The manager to associate with this task.
     * @param timerId The timer to fire.
     *
     */
    public static void fireTriggerFor(TriggersManager manager, String timerId)
    {
        manager.fireTrigger(timerId);
    }
    /**
     *
     * Geofence backend used for point triggers.
     *
     */
    public interface ProxyBackend extends Component
    {
        void addPoint(Session session);
        void attach(MapHost host, Observer listener);
        void removePoint(Session session);
        void stop();
    }
    /**
     *
     * Shim class that provides functionality for the local geofence
     * provider loop.
     *
     */
    public static class LocalProxy implements Event, ProxyBackend
    {
        public Observer listener;
        public CompositeSource router;
        @Override
        public void attach(MapHost host, Observer listener)
        {
            this.router = ((Session2)host).getLocationManager();
            this.listener = listener;
            StringUtils.wrap(this);
            router.addListener((Event)this);
        }
        @Override
        public void addPoint(Session session)
        {
            ((LocationManager2)router).tracker.addSession(session);
        }
        @Override
        public void removePoint(Session session)
        {
            ((LocationManager2)router).tracker.removeSession(session);
        }
        @Override
        public void stop()
        {
            StringUtils.wrap(this);
            router.removeListener((Event)this);
            router = null;
            listener = null;
        }
        @Override
        public void onEvent(EventSource source, final int selector,
                            final int event, final Object arg)
        {
            if (8 == selector)
            {
                // If both bits are set, enter wins over exit.
                if (0 != (event & 0x10))
                {
                    // listener is null after stop, and events are then ignored.
                    if (null != listener)
                    {
                        listener.onEnter((Session)arg);
                    }
                }
                else if (0 != (event & 0x20))
                {
                    if (null != listener)
                    {
                        listener.onExit((Session)arg);
                    }
                }
            }
        }

    }
    /**
     *
     * Shim class that provides functionality for the platform-specific
     * geofence provider loop.
     *
     */
    public static class PlatformProxy implements ProxyBackend
    {
        public Collector delegate;
        @Override
        public void attach(MapHost host, Observer listener)
        {
            this.delegate = new PlatformProximityProvider(((Session2)host).contextHolder.context);
            delegate.addObserver(listener);
        }
        @Override
        public void addPoint(Session session)
        {
            if (null != delegate)
            {
                delegate.addSession(session);
            }
        }
        @Override
        public void removePoint(Session session)
        {
            if (null != delegate)
            {
                delegate.removeSession(session);
            }
        }
        @Override
        public void stop()
        {
            // After stop, addPoint and removePoint do nothing.
            this.delegate = null;
        }
    }
    /**
     *
     * Listener attached to a departure trigger's RefreshController.
     *
     */
    public static class DepartureListener implements StateListener
    {
        public TriggersManager manager;
        public DepartureTrigger trigger;
        public DepartureListener(TriggersManager manager, DepartureTrigger trigger)
        {
            this.manager = manager;
            this.trigger = trigger;
        }
    }
    /**
     *
     * Fires a proxy trigger when its provider reports arrival.
     *
     */
    public static class ProxyCallback implements ArrivalListener
    {
        public TriggersManager manager;
        public TicketConfig trigger;
        public ProxyCallback(TriggersManager manager, TicketConfig trigger)
        {
            this.manager = manager;
            this.trigger = trigger;
        }
        @Override
        public void onArrival(Ticket ticket)
        {
            TriggersManager m = manager;
            TicketConfig t = trigger;
            // removeTrigger unloads the trigger, which flushes and stops this provider.
            m.activateTrigger(t);
            m.removeTrigger(t);
        }
    }
    /**
     *
     * Fires a point trigger if the event matches its mask.
     *
     * @param trigger The trigger the event belongs to.
     * @param eventType The type of event that occurred.
     *
     */
    public final void dispatchEvent(Trigger trigger, int eventType)
    {
        GeoTrigger t;

        t = (GeoTrigger)trigger;
        if (null == t)
        {
            return;
        }
        // onEnter passes 1 and onExit passes 2. A mask of 3 fires on either, and a mask of 1 fires
        // on entry only.
        if (0 == (eventType &
                  t.getMask()))
        {
            return;
        }
        activateTrigger(trigger);
        removeTrigger(trigger);
    }
    /**
     *
     * Activate a specific trigger.
     *
     * @param trigger Trigger to activate.
     *
     */
    public final void activateTrigger(Trigger trigger)
    {
        Condition c;
        Ticket ticket;
        Ticket copy;

        c = trigger.getCondition();
        // A null condition counts as met. Callers remove the trigger after this call whether or
        // not it fired.
        if ((c != null) &&
            (c.isMet() == false))
        {
            return;
        }
        onEvent(host, 15, 4, trigger);
        // For a repeating trigger, a clone of its ticket is registered with the host and the
        // original is left alone.
        if (trigger.isSendFlag())
        {
            ticket = trigger.getTicket();
            if (null != ticket)
            {
                copy = ((app.sync.Ticket)ticket).clone();
                ((Session2)host).sendTicket(copy);
            }
        }
    }
    @Override
    public boolean removeListener(Event listener)
    {
        return (engine.removeListener(listener));
    }
    @Override
    public boolean addListener(Event listener)
    {
        return (engine.addListener(listener));
    }
    @Override
    public ItemCollection<Event> getListeners()
    {
        return (engine.listeners);
    }
    @Override
    public void setProperty(long key, Object value)
    {
        engine.values.put(key, value);
    }
    @Override
    public void onEvent(EventSource select, int sender,
                         int label, Object data)
    {
        // All listener methods forward to engine. Events go out with this manager as the source.
        EventBus bus = engine;
        StringUtils.wrap(this);
        bus.dispatch((EventSource)this, select, sender, label, data);
    }
}
