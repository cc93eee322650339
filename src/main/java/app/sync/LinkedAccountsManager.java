/*
 * Keeps the list of linked accounts for a session and reports changes through an EventBus. sync
 * queues a LinkedAccountsRequest on the session's job queue. mergeAccounts folds a fresh account
 * list into the held one, updates and persists the config's accountsLinked flag when it flips, and
 * dispatches event 13/64. findAccount reads nested entries from root. Listener registration,
 * properties and dispatch all delegate to dispatcher, and session must be set before
 * mergeAccounts, which casts it without a null check.
 */
package app.sync;


import app.core.EventSource;
import app.core.Event;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemCollection;
import app.location.api.RuleFilter;
import java.util.Hashtable;

public class LinkedAccountsManager implements Observer
{
    public MapHost session;
    /**
     * Lookup tree read by findAccount; it must be a JsonValue whose entries are JsonValues.
     */
    public RuleFilter root;
    public EventBus dispatcher;
    public StorageUnit store;
    public SortableVector<UserRecord> accounts;

    public LinkedAccountsManager()
    {
        StringUtils.trace("LinkedAccountsManager");
        dispatcher = new EventBus("LinkedAccountsManager");
        store = new StorageUnit();
        accounts = new SortableVector<UserRecord>();
    }

    @Override
    public boolean removeListener(Event p1)
    {
        return dispatcher.removeListener(p1);
    }

    @Override
    public boolean addListener(Event p1)
    {
        return dispatcher.addListener(p1);
    }

    @Override
    public ItemCollection<Event> getListeners()
    {
        return dispatcher.listeners;
    }

    @Override
    public void setProperty(long p1, Object p3)
    {
        dispatcher.values.put(p1, p3);
    }

    @Override
    public void onEvent(EventSource p1, int p2, int p3, Object p4)
    {
        // Hands both this manager and the original source to the bus.
        dispatcher.dispatch((EventSource) this, p1, p2, p3, p4);
    }

    /**
     * Two-level lookup, root[key1][key2]. Returns null when there is no session, either key is
     * empty, or the first level is missing.
     */
    public RuleFilter findAccount(String key1, String key2)
    {
        RuleFilter value = null;
        if (session != null)
            if (!StringUtils.isEmpty(key1) && !StringUtils.isEmpty(key2)) {
                RuleFilter v = ((JsonValue)root).getElement(key1);
                if (v != null)
                    value = ((JsonValue)v).getElement(key2);
            }
        return value;
    }

    /**
     * Returns true once the request is queued, and false when there is no session.
     */
    public boolean sync()
    {
        boolean ret = false;
        if (session != null) {
            BatchSyncManager localNetworkQueue = ((Session2)session).jobQueue;
            LinkedAccountsRequest localLinkedAccountsRequest = new LinkedAccountsRequest(session);
            BatchSyncManager BatchSyncManager = (BatchSyncManager)localNetworkQueue;
            BatchSyncManager.enqueue(localLinkedAccountsRequest, false, true);
            ret = true;
        }
        return ret;
    }

    /**
     * Replaces accounts with a list in incoming order. A named incoming account matching a held
     * one keeps the held object, updated field by field; unmatched incoming accounts are added as
     * given; unmatched held ones survive only with state 1. Example: held [A(state 1), B(state 0)]
     * with incoming [C] gives [C, A]; with incoming [A(state 2), D] it gives [A(state 2), D] and B
     * is dropped.
     */
    public void mergeAccounts(SortableVector<UserRecord> accounts)
    {
        SortableVector<UserRecord>local9;
        boolean bool1;

        local9 = new SortableVector<UserRecord>();
        bool1 = false;
        int size = accounts.size();
        for (int k=0; k < size; k++) {
            UserRecord acct = accounts.elementAt(k);
            String key = acct.name;
            UserRecord record = null;
            // An empty name never matches, so such an account always enters the list as new.
            if (!StringUtils.isEmpty(key)) {
                int j = this.accounts.size();
                for (int n = 0; n < j; n++) {
                    UserRecord acct3 = this.accounts.elementAt(n);
                    if (StringUtils.equal(key, acct3.name)) {
                        record = acct3;
                        break;
                    }
                }
            }
            if (record == null) {
                local9.addElement(acct);
            } else {
                // Removing the match leaves only unmatched held accounts for the state-1 pass
                // below.
                this.accounts.removeElement(record);
                local9.addElement(record);
                // Reset first, so a zero incoming state leaves 0 rather than the old value; the
                // other fields keep their old values when the incoming one is zero or null.
                record.state = 0;
                if (StringUtils.equal(record.name, acct.name)) {
                    int var_v =  acct.state;
                    if (var_v != 0)
                        record.state = var_v;
                    int var_r =  acct.flags;
                    if (var_r != 0)
                        record.flags = var_r;
                    String var_t =  acct.displayName;
                    if (var_t != null)
                        record.displayName = var_t;
                    String var_u =  acct.username;
                    if (var_u != null)
                        record.username = var_u;
                    String var_n =  acct.type;
                    if (var_n != null)
                        record.type = var_n;
                    int var_o =  acct.level;
                    if (var_o != 0)
                        record.level = var_o;
                    ParamsHolder var_p =  ((UserRecord)acct).params;
                    if (var_p != null)
                        ((UserRecord) record).params = var_p;
                }
            }
        }
        // keep the remaining old accounts whose version is 1
        int j = this.accounts.size();
        for (int n = 0; n < j; ++n) {
            UserRecord acct = this.accounts.elementAt(n);
            if (acct.state == 1) local9.addElement(acct);
        }
        this.accounts = local9;
        if (this.accounts.size() > 0)
            bool1 = true;
        // accountsLinked tracks whether any account remains after the merge.
        AppConfig var_booll = ((Session2)session).config;
        if (bool1 != var_booll.accountsLinked) {
            var_booll.accountsLinked = bool1;
            RuleFilter object = var_booll.store;
            StringUtils.trace("g.accLnkd");
            boolean linked = var_booll.accountsLinked;
            // The flag is written straight into the config store's member table under g.accLnkd;
            // the put is skipped when the table is null, but saveConfig still runs.
            Hashtable map = ((JsonValue) object).members;
            if (map != null) {
                map.put("g.accLnkd", new JsonValue(linked));
            }
            var_booll.saveConfig();
            MapHost owner = var_booll.owner;
            if (owner != null) {
                // Type 11 with code bit 8 is the combination PoiManager's PoiChangeListener
                // answers with a refresh.
                var_booll.onEvent(owner, 11, 8, null);
            }
        }
        // Sent after every merge, even when nothing changed.
        onEvent(session, 13,64, null);
    }
}
