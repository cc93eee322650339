/*
 * Keeps persisted settings in four trees: a general config tree (store) plus device, account and
 * token trees, each read through JsonValue and written back by the save methods. Getters read keys
 * from these trees. Some setters write and save at once, while others change only memory. Push and
 * access tokens are checked for app version, age or expiry and dropped when stale. Short-URL
 * prefixes are built once from the config and cached. Changes to tracking and location sharing are
 * announced through onEvent, which forwards to an EventBus.
 */
package app.sync;

import app.core.Event;
import app.core.EventSource;
import app.device.PreferenceStore2;
import app.device.ContextHolder;
import app.device.PlatformProximityProvider;
import app.device.DeviceInfo;
import app.device.SortableVector;
import app.device.SmsProvider;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.ItemCollection;
import app.location.api.RuleFilter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Every cast to JsonValue assumes the RuleFilter trees are JsonValue instances, and the save
 * methods assume storage is a PreferenceStore2.
 */
public class AppConfig implements Listener
{
    /**
     * Only names and the dispatcher are set here; the trees, storage, context, keys and owner are
     * public fields that must be assigned before any getter or save runs, since those methods
     * dereference them.
     */
    public AppConfig()
    {
        // init
        StringUtils.trace("Config");
        eventDispatcher = new EventBus("Config");
        cachedUrls = null;
        extraHosts = null;
        deviceStoreName = "briroto_device_v2";
        accountsStoreName = "briroto_accounts_v2";
        tokensStoreName = "briroto_tokens_v2";
        shareLocationKey = "g.shareLoc";
        sharePrefsKey = "g.shareSp";
    }

    /**
     * The config tree is persisted through the event queue, not through storage like the other
     * three trees.
     */
    public final void saveConfig()
    {
        eventQueue.save(store);
    }
    /**
     * Device, account and token trees are serialized with TimeFormat.serialize and written under
     * their own keys; the trailing flag is true for device and tokens and false for accounts.
     */
    public final void saveDevice()
    {
        ((PreferenceStore2)storage).putString(deviceKey, TimeFormat.serialize(deviceStore), true);
    }
    public final void saveAccounts()
    {
        ((PreferenceStore2)storage).putString(accountsKey, TimeFormat.serialize(accountStore), false);
    }
    public final void saveTokens()
    {
        ((PreferenceStore2)storage).putString(tokensKey, TimeFormat.serialize(tokenStore), true);
    }

    /**
     * Maps a level name, ignoring case, to 1 through 6 in the order info, dump, notice, warning,
     * error, critical; an empty or unknown name gives 7, so "Error" gives 5 and "verbose" gives 7.
     */
    public static long parseLogLevel(String level)
    {
        if (StringUtils.isEmpty(level))
        {
            return 7;
        }

        if (level.equalsIgnoreCase("info"))
        {
            return 1;
        }

        if (level.equalsIgnoreCase("dump"))
        {
            return 2;
        }

        if (level.equalsIgnoreCase("notice"))
        {
            return 3;
        }

        if (level.equalsIgnoreCase("warning"))
        {
            return 4;
        }

        if (level.equalsIgnoreCase("error"))
        {
            return 5;
        }

        if (level.equalsIgnoreCase("critical"))
        {
            return 6;
        }

        return 7;
    }

    /**
     * The app version read from the context is turned into key form; getPushToken compares it with
     * the version stored beside each push token.
     */
    public final String getAppVersion()
    {
        String version = DeviceInfo.getAppVersion(context.context);

        return StringUtils.toKey(version);
    }

    /**
     * Sender passed to onEvent by the setters; getAccessToken casts it to Session2 to read the
     * server time.
     */
    public MapHost owner;
    public ContextHolder context;
    public SmsProvider storage;
    public String deviceKey;
    /**
     * Key under which credentials, access tokens, push tokens and short URLs are looked up in
     * their trees.
     */
    public String accountId;
    public String accountKey;
    public String accountsKey;
    public String tokensKey;
    public RuleFilter deviceStore;
    public RuleFilter accountStore;
    public RuleFilter tokenStore;
    /**
     * General config tree, read by most getters, written by the setters and persisted by
     * saveConfig.
     */
    public RuleFilter store;
    public String sessionToken;
    public String deviceName;
    /**
     * Persists store when saveConfig runs.
     */
    public StorageUnit eventQueue = new StorageUnit();
    public boolean paused = false;
    public boolean trackingActive = true;
    public boolean enabled = true;
    public boolean credentialsCreated = true;
    public boolean debugMode = false;
    public boolean sendPending = false;
    public boolean shareAllowed = false;
    public boolean accountsLinked = false;
    public EventBus eventDispatcher;
    /**
     * Prefix list built by getShortUrlPrefixes; it stays null until the first call and is reused
     * as is after that.
     */
    public SortableVector<String> cachedUrls;
    /**
     * Appended last to the prefix list and read only when that list is built.
     */
    public SortableVector<String> extraHosts;
    public String deviceStoreName;
    public String accountsStoreName;
    public String tokensStoreName;
    public String shareLocationKey;
    public String sharePrefsKey;

    /**
     * A missing key is filled in with the default, so later reads see the same value; the write
     * goes only to the members map and no save is made here. If members is null, the default is
     * returned without being stored.
     */
    public final boolean getFlag(String key, boolean defaultValue)
    {
        boolean contains = (((JsonValue)store).members == null ? false : ((JsonValue)store).members.containsKey(key));
        if (contains)
        {
            return ((JsonValue)store).getBoolean(key);
        }
        SynchronizedMap<String, RuleFilter> values = ((JsonValue)store).members;
        if (values != null)
        {
            values.put(key, new JsonValue(defaultValue));
        }

        return defaultValue;
    }

    public long getExpiryWindow()
    {
        // 2 days
        return 172800000L;
    }

    public boolean hasCards()
    {
        return ((JsonValue)store).getBoolean("g.cards");
    }

    /**
     * Returning on an unchanged value skips both the store write and the save.
     */
    public void setCredentialsCreated(boolean credentialsCreated)
    {
        if (credentialsCreated == this.credentialsCreated)
        {
            return;
        }

        this.credentialsCreated = credentialsCreated;

        ((JsonValue)store).putBoolean("g.crdCrtd", this.credentialsCreated);
        saveConfig();
    }

    /**
     * Persists the flag and then dispatches event 11 with code 4 to listeners, but only when an
     * owner is set.
     */
    public void setTrackingActive(boolean trackingActive)
    {
        if (trackingActive == this.trackingActive)
        {
            return;
        }

        this.trackingActive = trackingActive;

        ((JsonValue)store).putBoolean("g.tkSt", this.trackingActive);
        saveConfig();

        // If we have owner, fire away:
        if (owner != null)
        {
            onEvent(owner, 11, 4, null);
        }
    }

    /**
     * Both log-level setters store the parsed number without saving, so an unknown name stores 7.
     */
    public void setDebugLogLevel(String level)
    {
        long value = parseLogLevel(level);
        SynchronizedMap<String, RuleFilter> values = ((JsonValue)store).members;
        if (values != null)
        {
            values.put("g.dbgLog", new JsonValue(value));
        }
    }

    public void setFileLogLevel(String level)
    {
        long value = parseLogLevel(level);
        SynchronizedMap<String, RuleFilter> values = ((JsonValue)store).members;
        if (values != null)
        {
            values.put("g.fileLog", new JsonValue(value));
        }
    }

    /**
     * Returns true when the url is empty or store or accountId is unset. Otherwise a slash is
     * appended unless the url ends in "/" or ":", and the result must equal one prefix exactly:
     * with prefix "x.io/", "x.io" becomes "x.io/" and matches, while "x.io/a" becomes "x.io/a/"
     * and does not.
     */
    public boolean isAllowedUrl(String url)
    {
        if (!StringUtils.isEmpty(url) && store != null && accountId != null)
        {
            // Append slash if needed:
            if (!url.endsWith("/") && !url.endsWith(":"))
            {
                url = url + "/";
            }

            // The cast holds because the list returned is always cachedUrls, a SortableVector.
            SortableVector<String> prefixes = (SortableVector<String>)getShortUrlPrefixes();
            for (int ix = 0, size = prefixes.size(); ix < size; ++ix)
            {
                if (prefixes.elementAt(ix).equals(url))
                {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * The order is the account's hosts from g.iurls (or two built-in defaults when the account has
     * none), a cards prefix when g.cards is set, six app scheme prefixes, then extraHosts. Later
     * changes to store, accountId or extraHosts take effect only after cachedUrls is set back to
     * null.
     */
    public ItemCollection<String> getShortUrlPrefixes()
    {
        if (cachedUrls == null)
        {
            SortableVector<String> prefixes = new SortableVector<String>();
            RuleFilter urls = ((JsonValue)store).getElement("g.iurls");

            // Get short URLs associated with this account id:
            RuleFilter ele = (urls == null ?
                    null :
                    ((JsonValue)urls).getElement(accountId));

            // Check if we found them:
            if (ele == null)
            {
                prefixes.addElement("briroto.com/");
                prefixes.addElement("briroto.me/");
            }
            else
            {
                String url;
                String key;
                // Only the keys of the account's entry are used, as hosts, and their values are
                // ignored; a key lacking a trailing slash gets one, so "x.io" is stored as
                // "x.io/".
                Enumeration en = ((JsonValue)ele).keys();
                while (en.hasMoreElements())
                {
                    key = (String)en.nextElement();
                    url = key;

                    // Append slash if needed:
                    if (!url.endsWith("/"))
                    {
                        url = url + "/";
                    }

                    prefixes.addElement(url);
                }
            }

            // Check if we support Briroto Cards:
            if (hasCards())
            {
                prefixes.addElement("briroto.co/");
            }

            // Check if we support app < -- > app:
            prefixes.addElement("briroto:");
            prefixes.addElement("briroto2:");
            prefixes.addElement("briroto3:");
            prefixes.addElement("briroto4:");
            prefixes.addElement("briroto5:");
            prefixes.addElement("briroto6:");

            // Get any additional URLs we need to support:
            if (extraHosts != null)
            {
                for (int ix = 0, size = extraHosts.size(); ix < size; ++ix)
                {
                    // Extra hosts are added exactly as given, with no slash appended.
                    prefixes.addElement(extraHosts.elementAt(ix));
                }
            }

            // Store new collection:
            cachedUrls = prefixes;
        }

        return cachedUrls;
    }

    public RuleFilter getCredentials()
    {
        // Null when no account tree is loaded or it has no entry for accountId.
        return (accountStore == null ? null : ((JsonValue)accountStore).getElement(accountId));
    }

    /**
     * Removes this account's token and saves the token tree at once.
     */
    public void clearToken()
    {
        ((JsonValue)tokenStore).removeKey(accountId);
        saveTokens();
    }

    public long getMaxTicketDuration()
    {
        if (((JsonValue)store).getBoolean("g.tkTrmEn"))
        {
            // (Action) up to 10 minutes
            return 600000L;
        }
        else
        {
            // (passive) up to 7 days
            return 604800000L;
        }
    }

    public boolean isShareLocation()
    {
        return ((JsonValue)store).getBoolean(shareLocationKey);
    }

    /**
     * Writes all four trees; the accounts write does the same as saveAccounts.
     */
    public void saveAll()
    {
        saveConfig();
        saveDevice();
        ((PreferenceStore2)storage).putString(accountsKey, TimeFormat.serialize(accountStore), false);
        saveTokens();
    }

    public boolean isForceRefresh()
    {
        return ((JsonValue)store).getBoolean("g.frcRfr");
    }

    public boolean isForceProximity()
    {
        // True when the config forces it or when the platform reports proximity as unsupported.
        return (((JsonValue)store).getBoolean("g.frcGlyProx") ? true : !PlatformProximityProvider.isSupported(context.context));
    }

    // returns null if no token to use
    public String getPushToken(String type)
    {
        // A token entry sits under pushV2, then accountId, then type, and holds ver, ts and id. An
        // entry saved under another app version, or whose ts plus 604800000 ms is before now, is
        // removed and the device tree saved before null is returned; ts 0 checked at time
        // 604800001 is dropped.
        if (StringUtils.isEmpty(type))
        {
            return null;
        }

        // Look under "pushV2" for any tokens for this account id:
        RuleFilter ele = ((JsonValue)((JsonValue)deviceStore).getElement("pushV2")).getElement(accountId);
        if (ele == null)
        {
            return null;
        }

        // Get push node for the channel type:
        JsonValue tokenTable = (JsonValue)ele;
        ele = tokenTable.getElement(type);
        if (ele == null)
        {
            return null;
        }

        String version;
        version = getAppVersion();

        JsonValue node = (JsonValue)ele;
        // Any difference between the stored ver and the current version drops the token.
        if (!StringUtils.equal(version, node.getString("ver")))
        {
            // Different version; token is much likely invalid:
            Hashtable members = tokenTable.members;
            if (members != null)
            {
                members.remove(type);
            }
            saveDevice();

            return null;
        }

        // Check if push token age is older than a week:
        if ((node.getLong("ts") + (7 * 24 * 60 * 60 * 1000)) < System.currentTimeMillis())
        {
            Hashtable members = tokenTable.members;
            if (members != null)
            {
                members.remove(type);
            }
            saveDevice();

            return null;
        }

        // Return push token:
        return node.getString("id");
    }

    /**
     * When the entry's valid time is below the owner's server time, the entry is cleared and saved
     * and null is returned, so valid 1000 at server time 1001 gives null while valid 1001 at 1001
     * still returns the token.
     */
    public String getAccessToken()
    {
        // Find token under token store AND accountId:
        RuleFilter ele = ((JsonValue)tokenStore).getElement(accountId);
        if (ele == null)
        {
            return null;
        }

        // Make sure it is valid:
        if (((JsonValue)ele).getLong("valid") < ((Session2)owner).getServerTime())
        {
            // Attempt to clear expired token:
            clearToken();

            return null;
        }

        JsonValue node = (JsonValue)ele;

        return node.getString("token");
    }

    public int getExpireOnArrival()
    {
        return (int)((JsonValue)store).getLong("g.expOnAr");
    }

    public int getMaxNameLength()
    {
        return (int)((JsonValue)store).getLong("g.mxNmLen");
    }

    public String getDeviceId()
    {
        return ((JsonValue)deviceStore).getString("id");
    }

    /**
     * Holds the value written by setLogUploadTime under the same key.
     */
    public long getLogUploadFrequency()
    {
        return ((JsonValue)store).getLong("g.logUpFrq");
    }

    public long getFileLogLevel()
    {
        return ((JsonValue)store).getLong("g.fileLog");
    }

    public String getLogUrl()
    {
        return ((JsonValue)store).getString("g.logUrl");
    }

    public void setLogUrl(String url)
    {
        ((JsonValue)store).putString("g.logUrl", url);
    }

    /**
     * Keeps the server's log upload frequency (g.logUpFrq).
     */
    public void setLogUploadTime(long frequency)
    {
        ((JsonValue)store).putLong("g.logUpFrq", frequency);
    }

    /**
     * Whether uploads speed up while plugged in (g.ptRtPlgHg); a change of power state then runs
     * the delayed work again.
     */
    public boolean shouldSchedule()
    {
        return ((JsonValue)store).getBoolean("g.ptRtPlgHg");
    }

    /**
     * Changes only memory, with no save, then dispatches event 11 with code 2 when an owner is
     * set.
     */
    public void setShareLocation(boolean enabled)
    {
        ((JsonValue)store).putBoolean(shareLocationKey, enabled);

        // If we have owner, fire away:
        if (owner != null)
        {
            onEvent(owner, 11, 2, null);
        }
    }

    /**
     * An empty id is ignored when the device tree exists. Otherwise the id is written as the
     * device tree's id, the key getDeviceId reads, and the device tree is saved; the accountId
     * field itself is not changed.
     */
    public void setAccountId(String accountId)
    {
        if (StringUtils.isEmpty(accountId) && deviceStore != null)
        {
            return;
        }

        SynchronizedMap<String, RuleFilter> values = ((JsonValue)deviceStore).members;
        if (values != null)
        {
            values.put("id", new JsonValue(accountId));
        }
        saveDevice();
    }

    /**
     * Builds a new entry holding key (the current accountKey), un and psw, stores it under
     * accountId in place of any earlier entry, then saves the account tree; getCredentials returns
     * this entry.
     */
    public void saveCredentials(String name, String password)
    {
        // Generate a new set of credentials:
        JsonValue creds = new JsonValue(2);
        creds.putString("key", accountKey);

        SynchronizedMap<String, RuleFilter> values = creds.members;
        if (values != null)
        {
            values.put("un", new JsonValue(name));
        }
        values = creds.members;
        if (values != null)
        {
            values.put("psw", new JsonValue(password));
        }

        // Append credential to account store:
        Hashtable hu = ((JsonValue)accountStore).members;
        if (hu != null)
        {
            hu.put(accountId, creds);
        }

        saveAccounts();
    }

    /**
     * The valid field is what getAccessToken compares with the server time, so expires must use
     * that same time base; any earlier token for accountId is replaced.
     */
    public void saveToken(String token, long expires)
    {
        // Create token and append its expiration.
        JsonValue tk = new JsonValue(2);
        tk.putString("token", token);
        SynchronizedMap<String, RuleFilter> values = tk.members;
        if (values != null)
        {
            values.put("valid", new JsonValue(expires));
        }

        // Associate token with this account id:
        ((JsonValue)tokenStore).putValue(accountId, tk);
        saveTokens();
    }

    //--------------------------------------------------------------------------
    // Listener
    //--------------------------------------------------------------------------

    // Add an event listener for this object.
    @Override
    public boolean addListener(Event listener)
    {
        // All listener bookkeeping is delegated to eventDispatcher.
        return eventDispatcher.addListener(listener);
    }

    // Remove an event listener from this object
    @Override
    public boolean removeListener(Event listener)
    {
        return eventDispatcher.removeListener(listener);
    }

    @Override
    public ItemCollection<Event> getListeners()
    {
        return eventDispatcher.listeners;
    }

    @Override
    public void onEvent(EventSource source, int type, int code, Object arg1)
    {
        // Forwards with this object as the sender, so listeners receive both the config and the
        // given source.
        eventDispatcher.dispatch(this, source, type, code, arg1);
    }

    @Override
    public void setProperty(long key, Object value)
    {
        // Stores the value in the dispatcher's values map under the key.
        eventDispatcher.values.put(key, value);
    }
}
