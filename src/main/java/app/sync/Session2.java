package app.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import app.core.Event;
import app.core.EventSource;
import app.sync.Group;
import app.core.Invite;
import app.core.ItemVersion;
import app.core.Ticket;
import app.core.Assignment;
import app.location.api.RuleFilter;
import app.location.api.ItemCollection;
import app.location.api.Tracker;
import app.device.BatteryMonitor;
import app.device.ContextHolder;
import app.device.SynchronizedMap;
import app.device.DeviceIds;
import app.device.DeviceInfo;
import app.device.DeviceState;
import app.device.LocationProximityProvider;
import app.sync.NetworkMonitor;
import app.device.PlatformProximityProvider;
import app.device.WifiMonitor;
import app.device.PreferenceStore;
import app.device.PreferenceStore2;
import app.device.LocationProviderFuse;
import app.device.LocationStatus;
import app.device.ConnectivityMonitor;
import app.device.ServiceHost;
import app.device.ServiceWrapper;
import app.device.SmsInbox;
import app.device.ContactProvider;
import app.device.ResultListener;
import app.device.Tracked;
import app.device.SharedPreferenceStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.ThreadBound;
import app.playservices.api.PlayServicesLoader;
import app.playservices.modern.ModernLocationClient;
import app.playservices.stub.FusedLocationClient;
import gms.connection.GoogleApiClientWrapper;
import app.shared.Helpers;

import com.briroto.android.hal.BrirotoService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Owns the session's managers and services. Most getters create their manager lazily. Those gated
 * on ready or started return null before that point. A manager created before start is left
 * unwired unless started is already true.
 */
public class Session2 implements MapHost {
    public HistoryManager historyManager;
    public GroupManager groupManager;
    public LinkedAccountsManager linkedAccountsManager;
    public MessageCenter messageCenter;
    public PairingManager locationSync;
    public DeviceState deviceState;
    public FavoritesManager favoritesManager;
    public CardManager2 cardManager;
    public PoiManager placeManager;
    public RecentMessages inviteSync;
    public RecentItems recentPlaces;
    /** The invites this session has sent, newest last (TicketProtocol and the app add them). */
    public SortableVector<Invite> sentInvites = new SortableVector<Invite>();
    public TaskScheduler taskScheduler;
    public TaskScheduler2 workQueue;
    public ImageCache imageCache;
    public AvatarManager avatarManager;
    public VisibilityTracker heartbeat;
    public WifiSessionManager wifiSessionManager;
    public String instanceName;
    public RuleFilter cachedData;
    public Runnable deactivateTask;
    public TicketProtocol messageDispatcher;
    public LocationManager2 locationManager;
    public UserManager userManager;
    public String appKey;
    public String storageKey;
    public boolean active;
    public int activeReferences;
    public ContextHolder contextHolder;
    public int pollingMode;
    public int heartbeatMode;
    public boolean suspended;
    public long historyLookback;
    public long retentionPeriod;
    public boolean enabled;
    public boolean paused;
    public boolean background;
    public boolean restored;
    public boolean throttled;
    public boolean started;
    public boolean ready;
    public boolean servicesRunning;
    /** Ticket requests also ask for the viewers of each invite. */
    public boolean showViewers;
    /** Ticket requests also ask for sibling tickets. */
    public boolean showSiblings;
    /** How far the sign-in sync has got: 1 the local user is known, 2 its history was requested. */
    public int syncStep;
    public ThreadBound mainHandler;
    public ServerClock serverClock;
    public EventBus eventBus;
    public ServiceHost serviceWrapper;
    public AppConfig config;
    public BatchSyncManager jobQueue;
    public NetworkMonitor networkStatus;
    public BatteryManager batteryManager;
    public DiagnosticsReporter diagnostics;
    public HandoffManager providerRegistry;
    public TriggersManager coordinator;
    public ConsentManager consentManager;
    public String serverHost;

    /**
     * Sets defaults, sets up process-wide logging on first use, builds the core services, then
     * loads configuration. If server yields no host, construction stops after the services are
     * built.
     */
    public Session2(ContextHolder holder, String server, String appKey, String storageKey) {
        Log2.log(1, "[Briroto.Briroto]");
        this.appKey = appKey;
        this.storageKey = storageKey;
        active = false;
        activeReferences = 0;
        contextHolder = holder;
        pollingMode = 1;
        heartbeatMode = 1;
        suspended = false;
        // -1 means no lookback was set; history then uses 30 days.
        historyLookback = -1L;
        // 86400000 ms is 24 hours.
        retentionPeriod = 86400000L;
        enabled = true;
        paused = false;
        background = false;
        this.restored = false;
        throttled = false;
        started = false;
        ready = false;
        servicesRunning = false;
        ContextHolder logContext = contextHolder;
        Log2.lock.lock.lock();
        try {
            // Logging is set up once per process. Only the first session's context is used, and
            // later sessions leave it as it is.
            if (Log2.contextHolder == null) {
                ContextHolder.initAppContext(logContext.context);
                Log2.contextHolder = logContext;
                Log2.writing = false;
                Log2.uploading = false;
                Log2.uploadScheduled = false;
                Log2.logFolderName = null;
                Log2.minFileLevel = 7;
                Log2.consoleLevel = 7;
                StringUtils.literal("https://upload.example/");
                Log2.serverUrl = "https://upload.example/";
                if (Helpers.findLogDir(Log2.contextHolder.context, null, true) == null) {
                    Helpers.createLogDir(Log2.contextHolder.context, null, true);
                }
            }
        } catch (Exception e) {}
        Log2.lock.lock.unlock();
        // The config holder is created only while logging is enabled, and at most once.
        if (ConfigHolder.instance == null && Log2.enabled) {
            ConfigHolder.instance = new ConfigHolder();
        }
        mainHandler = new ThreadBound();
        serverClock = new ServerClock();
        StringUtils.literal("Briroto");
        eventBus = new EventBus("Briroto");
        serviceWrapper = new ServiceWrapper();
        config = new AppConfig();
        jobQueue = new BatchSyncManager();
        networkStatus = new NetworkMonitor();
        batteryManager = new BatteryManager();
        diagnostics = new DiagnosticsReporter();
        providerRegistry = new HandoffManager();
        coordinator = new TriggersManager();
        consentManager = new ConsentManager();
        // Keep only the host part of the server address; it needs a dot followed by at least two characters.
        String host;
        parse: {
            if (!StringUtils.isEmpty(server)) {
                host = server.trim();
                if (!StringUtils.isEmpty(host)) {
                    // A leading slash rejects the address. Otherwise everything from the first
                    // slash on is dropped: "host.io/x" gives "host.io", and length 7 minus dot
                    // index 4 is 3, which is above the required 2. "host.a" gives 6 minus 4, which
                    // is 2, so it is rejected.
                    int slash = host.indexOf('/');
                    if (slash != 0) {
                        if (-1 != slash) {
                            host = StringUtils.substring(host, 0, slash);
                        }
                        char[] chars = host.toCharArray();
                        int length = host.length();
                        int dot = length - 1;
                        while (dot >= 0 && '.' != chars[dot]) {
                            dot--;
                        }
                        if (-1 != dot && length - dot > 2) {
                            break parse;
                        }
                    }
                }
            }
            host = null;
        }
        this.serverHost = host;
        // A rejected host leaves serverHost null and ends construction here, with config never
        // loaded.
        String hostName = this.serverHost;
        if (hostName == null) {
            return;
        }
        AppConfig configImpl = config;
        configImpl.context = contextHolder;
        // The API base is the host followed by "/v2/".
        configImpl.accountId = hostName + "/v2/";
        configImpl.accountKey = this.appKey;
        String deviceId = DeviceIds.getDeviceId(contextHolder.context);
        String deviceIdHash = null;
        try {
            // If the device id cannot be hashed, the hash stays null. The account and secure keys
            // are then built like the shared key, with no device part.
            byte[] bytes = deviceId.getBytes("UTF-8");
            deviceIdHash = DeviceInfo.sha1Hex(bytes);
        } catch (Throwable e) {}
        configImpl.eventQueue.start(configImpl.context, this.storageKey, null, "config_v2");
        // No stored config means a fresh start. Leftover account, shared and secure preferences
        // are removed and replaced by empty nodes instead of being read.
        boolean reset = !configImpl.eventQueue.exists();
        configImpl.store = configImpl.eventQueue.load();
        configImpl.deviceKey = StorageUnit.buildFullKey(this.storageKey, deviceIdHash, configImpl.deviceStoreName);
        configImpl.accountsKey = StorageUnit.buildFullKey(this.storageKey, null, configImpl.accountsStoreName);
        configImpl.tokensKey = StorageUnit.buildFullKey(this.storageKey, deviceIdHash, configImpl.tokensStoreName);
        Context context = configImpl.context.context;
        configImpl.storage = new PreferenceStore2(context);
        if (!reset) {
            String account = ((PreferenceStore2) configImpl.storage).getString(configImpl.deviceKey, true);
            configImpl.deviceStore = StringUtils.isEmpty(account) ? null : TimeFormat.parse(account);
            String shared = ((PreferenceStore2) configImpl.storage).getString(configImpl.accountsKey, false);
            configImpl.accountStore = StringUtils.isEmpty(shared) ? null : TimeFormat.parse(shared);
            String secure = ((PreferenceStore2) configImpl.storage).getString(configImpl.tokensKey, true);
            configImpl.tokenStore = StringUtils.isEmpty(secure) ? null : TimeFormat.parse(secure);
        } else {
            ((PreferenceStore2) configImpl.storage).remove(configImpl.deviceKey, true);
            ((PreferenceStore2) configImpl.storage).remove(configImpl.accountsKey, false);
            ((PreferenceStore2) configImpl.storage).remove(configImpl.tokensKey, true);
            configImpl.deviceStore = new JsonValue(2);
            configImpl.accountStore = new JsonValue(2);
            configImpl.tokenStore = new JsonValue(2);
        }
        if (configImpl.store == null) {
            configImpl.store = new JsonValue(2);
        }
        // Each default below is written only when its key is absent, so stored values survive a
        // restart. Nothing is written when the map itself is missing.
        SynchronizedMap<String, RuleFilter> map;
        SynchronizedMap<String, RuleFilter> values;
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.cfgLabel")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.cfgLabel", new JsonValue(""));
            }
        }
        configImpl.trackingActive = configImpl.getFlag("g.tkSt", true);
        configImpl.accountsLinked = configImpl.getFlag("g.accLnkd", true);
        configImpl.credentialsCreated = configImpl.getFlag("g.crdCrtd", true);
        configImpl.debugMode = configImpl.getFlag("g.crdPoll", false);
        configImpl.sendPending = configImpl.getFlag("g.crdRfr", false);
        configImpl.shareAllowed = configImpl.getFlag("g.poiCrtd", true);
        if (!((JsonValue) configImpl.store).hasKey(configImpl.shareLocationKey)) {
            ((JsonValue) configImpl.store).putBoolean(configImpl.shareLocationKey, true);
        }
        if (!((JsonValue) configImpl.store).hasKey(configImpl.sharePrefsKey)) {
            ((JsonValue) configImpl.store).putBoolean(configImpl.sharePrefsKey, true);
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.pGrAWa")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.pGrAWa", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.tkTrmEn")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.tkTrmEn", new JsonValue(true));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.expOnAr")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.expOnAr", new JsonValue(1L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.delAfCom")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.delAfCom", new JsonValue(0L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.frcGlyProx")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.frcGlyProx", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.debug")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.debug", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.initProf")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.initProf", new JsonValue(true));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.frcRfr")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.frcRfr", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.cards")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.cards", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.pois")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.pois", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.notifMsg")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.notifMsg", new JsonValue(""));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.dbgLog")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.dbgLog", new JsonValue(7L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.fileLog")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.fileLog", new JsonValue(7L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.logUrl")) {
            RuleFilter data = configImpl.store;
            StringUtils.literal("https://upload.example/");
            values = ((JsonValue) data).members;
            if (values != null) {
                values.put("g.logUrl", new JsonValue("https://upload.example/"));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.logUpFrq")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.logUpFrq", new JsonValue(0L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.diagDat")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.diagDat", new JsonValue(true));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.getRt")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.getRt", new JsonValue(5000L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.mxTktLen")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.mxTktLen", new JsonValue(14400000L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.ptRtPrd")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.ptRtPrd", new JsonValue(120000L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.mxNmLen")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.mxNmLen", new JsonValue(64L));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.ptRtPlgHg")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.ptRtPlgHg", new JsonValue(true));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.accPlgHg")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.accPlgHg", new JsonValue(true));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.ptRtStLw")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.ptRtStLw", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.accStLw")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.accStLw", new JsonValue(false));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.invPolPsh")) {
            values = ((JsonValue) configImpl.store).members;
            if (values != null) {
                values.put("g.invPolPsh", new JsonValue(true));
            }
        }
        map = ((JsonValue) configImpl.store).members;
        if (map == null ? true : !map.containsKey("g.dirProv")) {
            JsonValue provider = new JsonValue(2);
            values = provider.members;
            if (values != null) {
                values.put("src", new JsonValue(4L));
            }
            SynchronizedMap<String, RuleFilter> configMap = ((JsonValue) configImpl.store).members;
            if (configMap != null) {
                configMap.put("g.dirProv", provider);
            }
        } else if (1L == ((JsonValue) ((JsonValue) configImpl.store).getElement("g.dirProv")).getLong("src")) {
            JsonValue provider = new JsonValue(2);
            values = provider.members;
            if (values != null) {
                values.put("src", new JsonValue(4L));
            }
            SynchronizedMap<String, RuleFilter> configMap = ((JsonValue) configImpl.store).members;
            if (configMap != null) {
                configMap.put("g.dirProv", provider);
            }
        }
        map = ((JsonValue) configImpl.store).members;
        // g.advXoaPrf defaults to a one-item list holding a single profile node.
        if (map == null ? true : !map.containsKey("g.advXoaPrf")) {
            JsonValue profiles = new JsonValue(1);
            JsonValue profile = new JsonValue(2);
            values = profile.members;
            if (values != null) {
                values.put("id", new JsonValue("platform_prox"));
            }
            values = profile.members;
            if (values != null) {
                values.put("filter_radius", new JsonValue(1000.0));
            }
            values = profile.members;
            if (values != null) {
                values.put("arrival_radius", new JsonValue(60.0));
            }
            Vector list = profiles.elements;
            if (list != null) {
                list.addElement(profile);
            }
            SynchronizedMap<String, RuleFilter> configMap = ((JsonValue) configImpl.store).members;
            if (configMap != null) {
                configMap.put("g.advXoaPrf", profiles);
            }
        }
        // Shared and secure always end up non-null, even when their stored text was empty.
        if (configImpl.accountStore == null) {
            configImpl.accountStore = new JsonValue(2);
        }
        if (configImpl.tokenStore == null) {
            configImpl.tokenStore = new JsonValue(2);
        }
        if (configImpl.deviceStore == null) {
            // Older versions stored the account without the device id in its key.
            String legacyKey = StorageUnit.buildFullKey(this.storageKey, null, configImpl.deviceStoreName);
            String legacy = ((PreferenceStore2) configImpl.storage).getString(legacyKey, true);
            if (StringUtils.isEmpty(legacy)) {
                configImpl.deviceStore = new JsonValue(2);
            } else {
                // A legacy account is moved: parsed, removed from its old key and saved under the
                // device-keyed one.
                configImpl.deviceStore = TimeFormat.parse(legacy);
                ((PreferenceStore2) configImpl.storage).remove(legacyKey, true);
                configImpl.saveDevice();
            }
        }
        map = ((JsonValue) configImpl.deviceStore).members;
        // The account id is generated once and kept with the account afterwards.
        if (map == null ? true : !map.containsKey("id")) {
            RuleFilter account = configImpl.deviceStore;
            String id = DeviceInfo.newUuid();
            values = ((JsonValue) account).members;
            if (values != null) {
                values.put("id", new JsonValue(id));
            }
        }
        map = ((JsonValue) configImpl.deviceStore).members;
        if (map == null ? true : !map.containsKey("pushV2")) {
            JsonValue push = new JsonValue(2);
            SynchronizedMap<String, RuleFilter> accountMap = ((JsonValue) configImpl.deviceStore).members;
            if (accountMap != null) {
                accountMap.put("pushV2", push);
            }
        }
    }

    /**
     * Starts the session once: logging, schedulers, config, the network queue (API base
     * host + "/v2/" and the agent string), stored credentials, the login flow, the SMS inbox,
     * battery, diagnostics, handoff, triggers, consent and the modules created before start, then
     * the queue and the first events. Returns false, and starts nothing, when the session has no
     * host or no key, or has started already.
     */
    public boolean start() {
        // The one-time session setup runs only while started is unset. It sets the flag itself.
        if (started) {
            return false;
        }
        StringUtils.touch(this);
        boolean initialize = !(StringUtils.isEmpty(serverHost) || StringUtils.isEmpty(appKey));
        if (!initialize) {
            return false;
        }
        ready = true;
        started = true;
        activeReferences = 0;

        // Init logging related stuff
        Log2.lock.lock.lock();
        // Only the first session to find the shared list empty does the global logging setup.
        // Exceptions are swallowed here so the unlock below is still reached.
        try {
            boolean restart = Log2.instances.isEmpty();
            Log2.instances.addElement(this);
            if (restart) {
                AppConfig serv = config;
                StringUtils.literal("g.dbgLog");
                Log2.applyConfig(serv.store);
                Log2.serverUrl = serv.getLogUrl();
            }
        } catch (Exception exception) {
        }
        Log2.lock.lock.unlock();

        Log2.log(1, "[Briroto.start]");
        RuleFilter savedState = config.getCredentials();

        // Create scheduler
        taskScheduler = new TaskScheduler(mainHandler);
        workQueue = new TaskScheduler2(mainHandler);
        workQueue.start(2);
        ((ServiceWrapper) serviceWrapper).start(this);

        AppConfig service = config;
        service.owner = this;
        // A config that was never saved is a first start: everything is written once, and the
        // start event says so.
        boolean firstStart = !service.eventQueue.exists();
        if (firstStart) {
            service.saveAll();
        }
        networkStatus.owner = this;

        BatchSyncManager networkQueue = jobQueue;
        networkQueue.owner = this;
        Session2 owner = (Session2) networkQueue.owner;
        networkQueue.config = owner.config;
        String normalizedUrl = owner.serverHost;
        StringUtils.literal("/v2/");
        networkQueue.accountId = normalizedUrl + "/v2/";

        ContextHolder platform = ((Session2) networkQueue.owner).contextHolder;
        StringBuilder str = new StringBuilder(512).append("app=").append(StringUtils.urlEncode(DeviceInfo.getPackageName(platform.context))).append("&ver=").append(DeviceInfo.getAppVersion(platform.context)).append("&api=").append(2).append('.').append(50).append('.').append(175).append("&os=").append("android").append("&osver=").append(Build.VERSION.RELEASE).append("&device=").append(StringUtils.urlEncode(String.valueOf(Build.MODEL))).append("&build=").append("api").append("&tz=");

        // Time zone offset as [-]hh:mm
        long diff = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        long minDiff = diff / 60L;
        long hourDiff = Math.abs(minDiff / 60L);
        minDiff = Math.abs(minDiff % 60L);
        if (diff < 0L) { str.append('-'); }
        if (hourDiff < 10L) { str.append('0'); }
        str.append(hourDiff).append(':');
        if (minDiff < 10L) { str.append('0'); }

        // Finish off with the locale
        networkQueue.accountToken = str.append(minDiff).append("&locale=").append(DeviceInfo.getLocaleTag()).append("&region=").append(Locale.getDefault().getCountry()).toString();

        networkQueue.token = new BatchSyncManager.Token(networkQueue);

        // Potentially load previous credentials
        if (null != savedState) {
            JsonValue store = (JsonValue) savedState;
            networkQueue.user = store.getString("un");
            networkQueue.password = store.getString("psw");

            // Credentials kept under another key are stored again under this one; their token
            // does not carry over.
            if (!StringUtils.equal(store.getString("key"), ((Session2) networkQueue.owner).appKey)) {
                AppConfig backend = networkQueue.config;
                backend.saveCredentials(networkQueue.user, networkQueue.password);
                networkQueue.config.clearToken();
            } else {
                networkQueue.sessionId = networkQueue.config.getAccessToken();
            }
        }

        networkQueue.login = new LoginFlow();
        LoginFlow login = networkQueue.login;
        StringUtils.touch(networkQueue);
        login.next = networkQueue;
        networkQueue.login.host = networkQueue.owner;

        // Init sms tracker
        messageCenter = new MessageCenter();
        MessageCenter sms = messageCenter;
        sms.owner = this;
        Session2 smsOwner = (Session2) sms.owner;
        if (smsOwner.enabled) {
            // Scan from the last stored SMS timestamp, at most 52 hours back
            RuleFilter smsSettings = smsOwner.config.store;
            StringUtils.literal("g.smsTs");
            // Takes the later of the stored timestamp and the 52-hour limit, so
            // messages already seen are not rescanned.
            long ts = Math.max(((JsonValue) smsSettings).getLong("g.smsTs"), ((Session2) sms.owner).getServerTime() - 187200000L);

            Context device = ((Session2) sms.owner).contextHolder.context;
            sms.session = new SmsInbox(device);
            Tracked holder = sms.session;
            MessageCenter.Updates updates = sms.new Updates(sms.owner, sms);
            SmsInbox inbox = (SmsInbox) holder;
            inbox.listener = updates;
            if (inbox.receiver == null) {
                try {
                    inbox.receiver = inbox.new SmsReceiver();
                    IntentFilter receivedFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                    try {
                        receivedFilter.setPriority(Integer.MAX_VALUE);
                    } catch (Throwable e) {
                        Log2.logThrowable(e, false);
                    }
                    inbox.context.registerReceiver(inbox.receiver, receivedFilter);
                } catch (Throwable e) {
                    Log2.logThrowable(e, false);
                }
            }
            // Without READ_SMS the receiver stays registered but the inbox is not
            // scanned.
            if (ContextHolder.hasPermission(inbox.context, "android.permission.READ_SMS")) {

                // Run the actual inbox scan
                long largestTime = 0L;
                Cursor query = null;
                try {
                    Log2.log(1, "[SMSReceiver::scanSmsInbox] Scanning for all SMS messages since " + ts);
                    query = inbox.context.getContentResolver().query(
                        Uri.withAppendedPath(Uri.parse("content://sms"), "inbox"),
                        new String[] { "address", "date", "body" }, "date > " + ts, null, "date ASC");
                    if (null != query && query.moveToFirst()) {
                        do {
                            String sender = query.getString(0);
                            long time = query.getLong(1);
                            String body = query.getString(2);
                            if (time > largestTime) { largestTime = time; }
                            ContactProvider listener = inbox.listener;
                            if (null != listener) {
                                ((MessageCenter.Updates) listener).postMessage(false, time, sender, body);
                            }
                        } while (query.moveToNext());
                    }
                } catch (Throwable e) {
                    Log2.logThrowable(e, false);
                } finally {
                    if (null != query) {
                        try { query.close(); } catch (Throwable e) {}
                    }
                }

                // Update largest timestamp
                ContactProvider listener = inbox.listener;
                // The stored timestamp moves only when at least one message was read.
                if (null != listener && 0L != largestTime) {
                    ((MessageCenter.Updates) listener).updateSmsTime(inbox, largestTime);
                }
            }
        }

        BatteryManager batt = batteryManager;
        batt.host = this;
        Context battDevice = ((Session2) batt.host).contextHolder.context;
        batt.batteryProvider = new BatteryMonitor(battDevice);
        ResultListener provider = batt.batteryProvider;
        StringUtils.touch(batt);
        ((BatteryMonitor) provider).listener = batt;
        ((BatteryMonitor) batt.batteryProvider).start();
        BatteryMonitor monitor = (BatteryMonitor) batt.batteryProvider;
        batt.updateStatus(monitor.level, monitor.plugged, monitor.present);

        diagnostics.attach(this);

        HandoffManager handoff = providerRegistry;
        handoff.context = this;
        Enumeration<String> keys = handoff.handlers.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            handoff.handlers.get(key).start(handoff.context);
        }

        coordinator.start(this);
        consentManager.attach(this);

        // Modules created before start are started now.
        if (wifiSessionManager != null) {
            wifiSessionManager.attach(this);
        }
        if (favoritesManager != null) {
            favoritesManager.setHost(this);
        }
        if (inviteSync != null) {
            inviteSync.start();
        }
        if (locationSync != null) {
            locationSync.context = this;
        }
        if (recentPlaces != null) {
            recentPlaces.setHost(this);
        }
        if (messageDispatcher != null) {
            messageDispatcher.attach(this);
        }
        if (placeManager != null) {
            placeManager.attach(this);
        }
        refreshState();

        // The POI module is created only if the setting is on and none exists yet. It
        // is attached only while ready is set.
        if (started) {
            RuleFilter poiSettings = config.store;
            StringUtils.literal("g.pois");
            if (((JsonValue) poiSettings).getBoolean("g.pois") && placeManager == null) {
                placeManager = new PoiManager();
                if (ready) {
                    placeManager.attach(this);
                }
            }
        }

        // The stored history is taken as restored once the main thread runs again.
        ThreadBound looper = mainHandler;
        HistoryManager.RestoreTask task = new HistoryManager.RestoreTask(this);
        looper.handler.post(task);

        DiagnosticsReporter reporter = diagnostics;
        if (ConfigHolder.instance != null) {
            ConfigHolder.lock.lock.lock();
            try {
                // An existing reporter is kept and never replaced.
                if (ConfigHolder.instance.diagnostics == null) {
                    ConfigHolder.instance.diagnostics = reporter;
                }
            } catch (Exception e) {
                Log2.logThrowable(e, false);
            }
            ConfigHolder.lock.lock.unlock();
        }

        jobQueue.start();
        // 64 is the same bit as startGroups.
        onEvent(this, 1, firstStart ? 4194368 : 64, null);
        return true;
    }

    /**
     * Created on first use; started right away only if the session has already started.
     */
    public WifiSessionManager getWifiSessionManager() {
        if (wifiSessionManager == null) {
            wifiSessionManager = new WifiSessionManager();
            if (started) {
                WifiSessionManager monitor = wifiSessionManager;
                StringUtils.checkNotNull(this);
                monitor.attach((MapHost) this);
            }
        }
        return wifiSessionManager;
    }

    /**
     * Services run only while the config's service flag is set and history has active tickets.
     * Listeners get one event per change, not one per call.
     */
    public boolean updateServiceState() {
        AppConfig configImpl = config;
        RuleFilter data = configImpl.store;
        String key = configImpl.shareLocationKey;
        boolean flagSet = ((JsonValue) data).getBoolean(key);
        boolean running = false;
        if (flagSet && getHistoryManager().hasReadyTicket(false)) {
            running = true;
        }
        if (running != servicesRunning) {
            servicesRunning = running;
            int event = servicesRunning ? 8192 : 16384;
            StringUtils.checkNotNull(this);
            onEvent(this, 65538, event, null);
        }
        return running;
    }

    /**
     * True only while active and while history holds tickets that want active updates.
     */
    public boolean isBusy() {
        return active && getHistoryManager().hasReadyTicket(true);
    }

    /**
     * Pushes the service state to location and battery, then reports whether work remains. A
     * battery that is not OK always gives false, even with services running. With the battery OK,
     * it is true when any of these hold: services run; the session is active and some user's
     * current ticket is unexpired; a group in state 4 has a ticket; cards are enabled and polling;
     * tickets need active updates; or jobs are queued.
     */
    public boolean refreshState() {
        boolean running = updateServiceState();
        obtainLocationManager().refreshProfile(running);
        getBatteryManager().checkCharging();
        boolean batteryOk = getBatteryManager().isActive();
        if (batteryOk) {
            if (running) {
                return true;
            }
            boolean pending;
            if (active) {
                Enumeration<Assignment> users = getUserManager().userRegistry.elements();
                boolean watching = false;
                while (users.hasMoreElements()) {
                    ExpiringRecord ticket = ((TicketSync) users.nextElement()).primaryTicket;
                    if (ticket != null && ((app.sync.Ticket) ticket).isActive()) {
                        watching = true;
                        break;
                    }
                }
                if (!watching) {
                    Enumeration groups = getGroupManager().groups.elements();
                    boolean groupActive = false;
                    while (groups.hasMoreElements()) {
                        Group group = (Group) groups.nextElement();
                        if (4 == group.getState() && group.getTicket() != null) {
                            groupActive = true;
                            break;
                        }
                    }
                    if (!groupActive) {
                        if (config.hasCards()) {
                            CardManager2 cardManagerImpl = getCardManager();
                            // Card polling counts only once the card manager has a host.
                            pending = cardManagerImpl.host == null ? false : cardManagerImpl.refresher != null;
                        } else {
                            pending = false;
                        }
                    } else {
                        pending = true;
                    }
                } else {
                    pending = true;
                }
            } else {
                pending = false;
            }
            if (pending || isBusy() || !jobQueue.queue.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void updateLocationState() {
        LocationManager2 manager = obtainLocationManager();
        boolean running = updateServiceState();
        manager.refreshProfile(running);
    }

    /**
     * Tears the session down. Called off the main thread, it re-posts itself there and returns at
     * once. A call after teardown does nothing, because started is already false.
     */
    public void stop() {
        ThreadBound handler = mainHandler;
        if (handler != null && !handler.isCurrentThread()) {
            ThreadBound target = mainHandler;
            StringUtils.checkNotNull(this);
            StopTask stopTask = new StopTask(this);
            target.handler.post(stopTask);
            return;
        }
        if (!started) {
            return;
        }
        Log2.log(1, "[Briroto.stop]");
        DiagnosticsReporter diag = diagnostics;
        StringUtils.literal("platform");
        diag.addEvent("platform", "state", "stopped");
        // started is cleared first, so a deactivation task that fires later returns without
        // touching the half-released state. The getters gated on started return null from here on.
        started = false;
        activeReferences = 0;
        Runnable task = deactivateTask;
        if (task != null) {
            mainHandler.handler.removeCallbacks(task);
            deactivateTask = null;
        }
        // Listeners hear of the stop before any component is released.
        onEvent(this, 1, 128, null);
        TaskScheduler2 queue = workQueue;
        DeviceIds.flush();
        queue.stop(false);
        workQueue = null;
        DiagnosticsReporter registered = diagnostics;
        // The holder's diagnostics slot is cleared only if it still points at this session's
        // reporter, leaving another session's reporter in place.
        if (ConfigHolder.instance != null) {
            ConfigHolder.lock.lock.lock();
            try {
                if (ConfigHolder.instance.diagnostics == registered) {
                    ConfigHolder.instance.diagnostics = null;
                }
            } catch (Exception e) {
                Log2.logThrowable(e, false);
            }
            ConfigHolder.lock.lock.unlock();
        }
        TaskScheduler scheduler = taskScheduler;
        // Scheduled callbacks are removed from the handler before the maps are cleared; clearing
        // the maps alone would leave them posted.
        Enumeration<Runnable> scheduled = scheduler.timeByTask.keys();
        while (scheduled.hasMoreElements()) {
            Runnable runnable = scheduled.nextElement();
            scheduler.handler.handler.removeCallbacks(runnable);
        }
        scheduler.timeByTask.clear();
        scheduler.taskByRunnable.clear();
        ServiceWrapper wrapper = (ServiceWrapper) this.serviceWrapper;
        ServiceWrapper.TimeSetReceiver stateReceiver = wrapper.timeReceiver;
        if (stateReceiver != null) {
            stateReceiver.context.unregisterReceiver(stateReceiver);
            wrapper.timeReceiver = null;
        }
        ConnectivityMonitor registration = wrapper.connectivityMonitor;
        if (registration != null) {
            if (registration.connected) {
                registration.context.unregisterReceiver(registration.receiver);
                registration.context = null;
                registration.services = null;
                registration.connected = false;
            }
            wrapper.connectivityMonitor = null;
        }
        BrirotoService.s_briroto = null;
        Log2.log(1, "ServiceWrapper.stopService() - calling local stopService()");
        // Stops the background service explicitly, with the intent limited to this app's package.
        Context context = wrapper.context;
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setPackage(wrapper.context.getPackageName());
        wrapper.context.stopService(intent);
        AppConfig configImpl = config;
        // Config is saved and its storage stopped only if it has a host.
        if (configImpl.owner != null) {
            configImpl.saveConfig();
            configImpl.eventQueue.stop();
            configImpl.owner = null;
        }
        BatchSyncManager jobQueueImpl = jobQueue;
        LoginFlow retrier = jobQueueImpl.login;
        ResponseHandler retryTask = retrier.pending;
        if (retryTask != null) {
            retryTask.cancel();
            retrier.pending = null;
        }
        retrier.task = null;
        retrier.next = null;
        retrier.host = null;
        jobQueueImpl.login = null;
        jobQueueImpl.queue.removeAllElements();
        jobQueueImpl.accountId = null;
        jobQueueImpl.user = null;
        jobQueueImpl.password = null;
        jobQueueImpl.owner = null;
        jobQueueImpl.config = null;
        jobQueueImpl.task = null;
        jobQueueImpl.accountToken = null;
        NetworkMonitor status = networkStatus;
        SmsInbox monitor = messageCenter == null ? null : (SmsInbox) messageCenter.session;
        if (monitor != null) {
            SmsInbox monitorImpl = monitor;
            SmsInbox.SmsReceiver networkReceiver = monitorImpl.receiver;
            if (networkReceiver != null) {
                // unregisterReceiver throws if the receiver is no longer registered, so this call
                // is guarded and the failure logged.
                try {
                    monitorImpl.context.unregisterReceiver(networkReceiver);
                } catch (Throwable e) {
                    Log2.logThrowable(e, false);
                }
                monitorImpl.receiver = null;
            }
            monitorImpl.listener = null;
        }
        status.owner = null;
        BatteryManager battery = batteryManager;
        battery.stopWatchdog();
        ((BatteryMonitor) battery.batteryProvider).releaseWakeLock();
        ((BatteryMonitor) battery.batteryProvider).stop();
        ((BatteryMonitor) battery.batteryProvider).listener = null;
        battery.batteryProvider = null;
        battery.host = null;
        DiagnosticsReporter reporter = (DiagnosticsReporter) diagnostics;
        ((Session2) reporter.host).networkStatus.removeListener(reporter);
        reporter.host.removeListener(reporter);
        reporter.pendingDiag = null;
        reporter.store.stop();
        reporter.host = null;
        HandoffManager registry = providerRegistry;
        Enumeration<String> providerNames = registry.handlers.keys();
        while (providerNames.hasMoreElements()) {
            String name = providerNames.nextElement();
            registry.handlers.get(name).stop();
        }
        registry.context = null;
        TriggersManager coordinatorImpl = this.coordinator;
        // Each remove call must take the first session out of the list, or this loop never ends.
        // The same holds for the user, ticket and group loops below.
        while (coordinatorImpl.host != null && coordinatorImpl.triggers.size() > 0) {
            coordinatorImpl.unloadTrigger(coordinatorImpl.triggers.elementAt(0), true);
        }
        if (coordinatorImpl.host != null) {
        coordinatorImpl.proxy.stop();
        TriggersManager.DelayScheduler timers = coordinatorImpl.delayer;
        Enumeration<String> timerKeys = timers.pending.keys();
        while (timerKeys.hasMoreElements()) {
            String key = timerKeys.nextElement();
            Runnable runnable = timers.pending.get(key);
            timers.handler.handler.removeCallbacks(runnable);
        }
        timers.pending.clear();
        timers.pending = null;
        coordinatorImpl.delayer = null;
        TriggersManager.TriggerListener bridge = coordinatorImpl.listener;
        bridge.source.removeListener(bridge.asListener());
        Enumeration<Ticket> bridgedTickets = bridge.fences.keys();
        while (bridgedTickets.hasMoreElements()) {
            bridgedTickets.nextElement().removeListener(bridge.asListener());
        }
        bridge.fences.clear();
        bridge.fences = null;
        coordinatorImpl.listener = null;
        Vector pendingQueue = coordinatorImpl.pendingTriggers;
        if (pendingQueue != null) {
            pendingQueue.removeAllElements();
            coordinatorImpl.pendingTriggers = null;
        }
        }
        coordinatorImpl.host = null;
        coordinatorImpl.storage = null;
        ImageCache cache = imageCache;
        if (cache != null) {
            ImageCache cacheImpl = cache;
            cacheImpl.taskQueue.stop(true);
            cacheImpl.taskQueue = null;
            // The index is trimmed and saved only when it was loaded and is not marked clean.
            if (!cacheImpl.disabled && cacheImpl.indexMap != null) {
                cacheImpl.cleanup();
                cacheImpl.saveIndex();
            }
            cacheImpl.indexMap = null;
            cacheImpl.indexEntries = null;
            cacheImpl.metaRoot = null;
            cacheImpl.indexStore = null;
            cacheImpl.host = null;
            cacheImpl.provider = null;
        }
        AvatarManager avatars = avatarManager;
        if (avatars != null) {
            avatars.enabled = false;
            ((Session2) avatars.session).config.removeListener(avatars);
            avatars.session.removeListener(avatars);
            avatars.state.removeListener(avatars);
            avatars.pendingCallback = null;
            avatars.pendingToken = null;
            avatars.state = null;
            avatars.localUser = null;
            avatars.executor = null;
            avatars.session = null;
        }
        TicketProtocol dispatcher = messageDispatcher;
        if (dispatcher != null) {
            dispatcher.context = null;
            dispatcher.queue = null;
            dispatcher.clock = null;
        }
        WifiSessionManager power = wifiSessionManager;
        if (power != null) {
            power.resetSessions();
            WifiMonitor powerReceiver = (WifiMonitor) power.wifiMonitor;
            powerReceiver.context.unregisterReceiver(powerReceiver.receiver);
            powerReceiver.context = null;
            powerReceiver.receiver = null;
            powerReceiver.listener = null;
            power.wifiMonitor = null;
            power.session = null;
        }
        LinkedAccountsManager accounts = linkedAccountsManager;
        if (accounts != null) {
            accounts.root = null;
            accounts.store.stop();
            accounts.session = null;
            accounts.accounts.removeAllElements();
        }
        PairingManager ext = locationSync;
        if (ext != null) {
            ext.context = null;
            ext.pairing.release();
        }
        VisibilityTracker beat = heartbeat;
        if (beat != null) {
            VisibilityTracker beatManager = beat;
            beatManager.setActive(false);
            if (beatManager.registered) {
                beatManager.host.removeListener(beatManager.getHandle());
            }
            beatManager.adapter = null;
            beatManager.host = null;
        }
        FavoritesManager favorites = favoritesManager;
        if (favorites != null) {
            FavoritesManager favoritesImpl = favorites;
            favoritesImpl.blobStore.stop();
            favoritesImpl.operationStore.stop();
            favoritesImpl.host = null;
        }
        RecentItems settingsSync = recentPlaces;
        if (settingsSync != null) {
            settingsSync.store.stop();
            settingsSync.host = null;
        }
        RecentMessages uploads = inviteSync;
        if (uploads != null) {
            uploads.cache.stop();
        }
        MessageCenter loader = messageCenter;
        if (loader != null) {
            loader.session = null;
            loader.owner = null;
        }
        NetworkMonitor push = networkStatus;
        if (push != null) {
            push.listeners.release();
            push.owner = null;
        }
        LocationManager2 location = locationManager;
        if (location != null) {
            location.stopListening(true);
            location.initialize();
            location.manager = null;
            location.clock = null;
            location.owner = null;
        }
        UserManager users = userManager;
        if (users != null) {
            users.context.removeListener(users.sessionListener);
            users.sessionListener = null;
            users.stopAllTracking(true);
            users.stateStore.stop();
            while (users.userRegistry.size() > 0) {
                users.detachUser((Session3) users.userRegistry.elementAt(0));
            }
            users.trackedUsers.removeAllElements();
            users.usersByKey.clear();
            users.localUser = null;
            users.enabled = false;
            users.context = null;
        }
        HistoryManager history = historyManager;
        if (history != null) {
            HistoryManager historyImpl = history;
            while (historyImpl.tickets.size() > 0) {
                historyImpl.removeTicket((app.sync.Ticket) historyImpl.tickets.elementAt(0));
            }
            historyImpl.locationCounter.release();
            historyImpl.locationCounter = null;
            // latestExpireTime is zeroed, and that zero is what gets persisted.
            historyImpl.latestExpireTime = 0L;
            SharedPreferenceStore settings = historyImpl.prefs;
            StringUtils.literal("latest_expire_time_v2");
            long latestExpireTime = historyImpl.latestExpireTime;
            ((PreferenceStore) settings).putLong("latest_expire_time_v2", latestExpireTime);
            historyImpl.prefs = null;
            historyImpl.settings = null;
            historyImpl.handler = null;
            historyImpl.ticketBuilder = null;
            historyImpl.host = null;
        }
        GroupManager groups = groupManager;
        if (groups != null) {
            GroupManager groupsImpl = groups;
            while (groupsImpl.groups.size() > 0) {
                groupsImpl.removeGroup(groupsImpl.groups.elementAt(0), false);
            }
            groupsImpl.storage.stop();
            groupsImpl.eventBus.release();
            groupsImpl.queue = null;
            groupsImpl.host = null;
        }
        CardManager2 cards = cardManager;
        if (cards != null) {
            CardManager2 cardManagerImpl = cards;
            if (cardManagerImpl.host != null) {
                cardManagerImpl.host.removeListener(cardManagerImpl.listener);
                cardManagerImpl.listener = null;
                cardManagerImpl.host.removeListener(cardManagerImpl.syncListener);
                cardManagerImpl.syncListener = null;
                cardManagerImpl.removeListener(cardManagerImpl.observer);
                cardManagerImpl.observer = null;
                // Cards are removed from the end so the remaining indexes do not shift.
                while (cardManagerImpl.cards.size() > 0) {
                    int last = cardManagerImpl.cards.size() - 1;
                    cardManagerImpl.removeCard(cardManagerImpl.cards.elementAt(last));
                }
                CardManager2.CardRefresher refreshTask = cardManagerImpl.refresher;
                if (refreshTask != null) {
                    MapHost refreshHost = refreshTask.host;
                    if (refreshHost != null) {
                        ((Session2) refreshHost).mainHandler.handler.removeCallbacks(refreshTask);
                        refreshTask.host = null;
                    }
                    cardManagerImpl.refresher = null;
                }
                cardManagerImpl.host = null;
            }
        }
        PoiManager places = placeManager;
        if (places != null) {
            PoiManager placesImpl = places;
            placesImpl.pois.removeAllElements();
            placesImpl.poiById.clear();
            ((Session2) placesImpl.session).config.removeListener(placesImpl.listener);
            placesImpl.session = null;
            placesImpl.listener = null;
        }
        // The event bus is released only after every component has removed its listeners.
        eventBus.release();
        Log2.lock.lock.lock();
        try {
            // Last, the session leaves the logger's instance list, under the logger lock.
            Log2.instances.removeElement(this);
        } catch (Exception e) {}
        Log2.lock.lock.unlock();
    }

    /**
     * Switches every component between active and inactive, and does nothing when the state is
     * unchanged. The work queue, task scheduler and the managers fetched below are dereferenced
     * without null checks, so it must only be called after start.
     */
    public final void setActive(boolean active) {
        if (this.active != active) {
            // Config is saved before anything goes inactive.
            if (!active) {
                config.saveConfig();
            }
            this.active = active;
            workQueue.setActive(active);
            TaskScheduler scheduler = taskScheduler;
            scheduler.started = active;
            // On activation, each deadline still in the future is re-posted for its remaining
            // time: a deadline 5000 ms from now is posted with a 5000 ms delay. Overdue tasks are
            // collected first and run only after the enumeration ends, so a task that changes the
            // deadlines cannot disturb it.
            if (scheduler.started) {
                int size = scheduler.timeByTask.size();
                Vector due = new SortableVector<>(size);
                Enumeration<Runnable> tasks = scheduler.timeByTask.keys();
                while (tasks.hasMoreElements()) {
                    Runnable runnable = tasks.nextElement();
                    long deadline = scheduler.timeByTask.get(runnable).longValue();
                    long now = System.currentTimeMillis();
                    if (deadline > now) {
                        scheduler.handler.handler.postDelayed(runnable, deadline - now);
                        continue;
                    }
                    due.addElement(runnable);
                }
                int dueCount = due.size();
                for (int i = 0; i < dueCount; i++) {
                    ((Runnable) due.elementAt(i)).run();
                }
            } else {
                // On deactivation only the posted callbacks are removed. The deadlines stay, so
                // the next activation can re-post them.
                Enumeration<Runnable> tasks = scheduler.timeByTask.keys();
                while (tasks.hasMoreElements()) {
                    Runnable runnable = tasks.nextElement();
                    scheduler.handler.handler.removeCallbacks(runnable);
                }
            }
            ServiceHost wrapper = this.serviceWrapper;
            boolean wrapperActive = this.active;
            ((ServiceWrapper) wrapper).setActive(wrapperActive);
            HandoffManager registry = providerRegistry;
            boolean providerActive = this.active;
            SyncController provider = registry.currentHandler;
            if (provider != null) {
                provider.setActive(providerActive);
            }
            ImageCache cache = getImageCache();
            boolean cacheActive = this.active;
            ImageCache cacheImpl = cache;
            cacheImpl.taskQueue.setActive(cacheActive);
            // Going inactive also queues a save of the image cache on the cache's own queue.
            if (!cacheActive) {
                TaskScheduler2 cacheQueue = cacheImpl.taskQueue;
                StringUtils.checkNotNull(cacheImpl);
                ImageCache.FlushTask saveTask = cacheImpl.new FlushTask(cacheImpl);
                cacheQueue.enqueue(saveTask);
            }
            getWifiSessionManager().onWifiStateChanged(this.active);
            VisibilityTracker beat = getHeartbeat();
            boolean beatActive = this.active;
            VisibilityTracker beatManager = beat;
            // In heartbeat mode 1 the heartbeat is updated on every switch. Trackers resume only
            // when the session is active and the heartbeat is running and not suspended.
            if (1 == beatManager.mode) {
                beatManager.setActive(beatActive);
            }
            if (beatActive && !beatManager.paused && beatManager.attached) {
                Hashtable trackers = beatManager.trackedItems;
                if (trackers != null) {
                    Enumeration keys = trackers.keys();
                    while (keys.hasMoreElements()) {
                        ExpiringRecord ticket = (ExpiringRecord) keys.nextElement();
                        ((RouteUpdater) beatManager.trackedItems.get(ticket)).refresh(true);
                    }
                }
            }
            getLocationManager().refreshProfile(false);
            UserManager users = getUserManager();
            boolean usersActive = this.active;
            Enumeration<Assignment> userList = users.userRegistry.elements();
            while (userList.hasMoreElements()) {
                TicketSync user = (TicketSync) userList.nextElement();
                // The self user's tickets are skipped; only other users' tickets follow the active
                // state.
                if (user != users.localUser) {
                    Vector tickets = user.tickets;
                    for (int i = 0; i < tickets.size(); i++) {
                        ((app.sync.Ticket) tickets.elementAt(i)).setActive(usersActive);
                    }
                }
            }
            if (!usersActive) {
                users.syncState();
            }
            HistoryManager history = getHistoryManager();
            boolean historyActive = this.active;
            HistoryManager historyImpl = history;
            Enumeration<Ticket> historyTickets = historyImpl.tickets.elements();
            while (historyTickets.hasMoreElements()) {
                ((app.sync.Ticket) historyTickets.nextElement()).setActive(historyActive);
            }
            CardManager2 cards = getCardManager();
            if (cards != null) {
                boolean cardsActive = this.active;
                cards.refreshOnLoad(cardsActive);
            }
            // When refreshState reports remaining work, the job queue is woken right away.
            boolean post = refreshState();
            if (post) {
                jobQueue.flush();
            }
            StringUtils.checkNotNull(this);
            onEvent(this, 1, 16777216, null);
            serverClock.touch();
            DiagnosticsReporter diag = diagnostics;
            String state = this.active ? "active" : "inactive";
            diag.addEvent("platform", "state", state);
            Log2.log(3, new StringBuilder().append("[Briroto.setActive] active:")
                    .append(this.active ? "true post:" : "false post:").append(post ? "true" : "false").toString());
        }
    }

    /**
     * Counts active holders. Returns -1 before start, otherwise the new count. The count never
     * goes below zero: after two adds and three removes it is 0, not -1.
     */
    public int activeChange(boolean add) {
        if (!started) {
            return -1;
        }
        activeReferences += add ? 1 : -1;
        if (activeReferences <= 0) {
            activeReferences = 0;
            // Going inactive is delayed by 2000 ms, so a release followed by a new hold within
            // that time never toggles the session. Only one deactivation task is pending at a
            // time.
            if (active && deactivateTask == null) {
                StringUtils.checkNotNull(this);
                deactivateTask = new DeactivateTask(this);
                ThreadBound handler = mainHandler;
                Runnable task = deactivateTask;
                handler.handler.postDelayed(task, 2000L);
            }
        } else {
            // A new hold cancels any pending deactivation before reactivating.
            Runnable task = deactivateTask;
            if (task != null) {
                mainHandler.handler.removeCallbacks(task);
                deactivateTask = null;
            }
            if (!active) {
                setActive(true);
            }
        }
        Log2.log(1, new StringBuilder("[Briroto.setActive] Active references: ").append(String.valueOf(activeReferences)).toString());
        return activeReferences;
    }

    public String getVersion() {
        return new StringBuilder(10).append(2).append('.').append(50).append('.').append(175).toString();
    }

    /**
     * Null before start. The manager is wired up and listens to config only if the self user
     * already exists. Otherwise it stays unstarted, and later calls return it unchanged.
     */
    public AvatarManager getAvatarManager() {
        if (!started) {
            return null;
        }
        if (avatarManager == null) {
            avatarManager = new AvatarManager();
            AvatarManager manager = avatarManager;
            StringUtils.checkNotNull(this);
            MapHost host = this;
            AvatarManager impl = manager;
            if (!impl.enabled) {
                impl.session = host;
                Session2 session = (Session2) host;
                impl.executor = session.getImageCache().taskQueue;
                impl.localUser = session.getUserManager().localUser;
                Session3 self = impl.localUser;
                if (self != null) {
                    impl.state = ((TicketSync) self).avatar;
                    EventSource source = ((Session2) impl.session).config;
                    StringUtils.checkNotNull(impl);
                    source.addListener(impl);
                    impl.enabled = true;
                }
            }
        }
        return avatarManager;
    }

    /**
     * Null until the session is ready.
     */
    public BatteryManager getBatteryManager() {
        return ready ? batteryManager : null;
    }

    /**
     * Null unless ready and cards are enabled in config. When cards are disabled, an existing
     * manager is kept but not returned.
     */
    public CardManager2 getCardManager() {
        if (ready && config.hasCards()) {
            if (cardManager == null) {
                cardManager = new CardManager2();
                if (started) {
                    cardManager.attach(this);
                }
            }
            return cardManager;
        }
        return null;
    }

    /**
     * Available even before start. If created after start it is started here; otherwise it stays
     * unstarted.
     */
    public ConsentManager getConsentManager() {
        if (consentManager == null) {
            consentManager = new ConsentManager();
            if (started) {
                consentManager.attach(this);
            }
        }
        return consentManager;
    }

    /**
     * Null before start. A new heartbeat starts enabled only when heartbeat mode is 2.
     */
    public VisibilityTracker getHeartbeat() {
        if (!started) {
            return null;
        }
        if (heartbeat == null) {
            heartbeat = new VisibilityTracker();
            VisibilityTracker beat = heartbeat;
            StringUtils.checkNotNull(this);
            MapHost host = this;
            VisibilityTracker manager = beat;
            manager.host = host;
            manager.adapter = ((Session2) manager.host).getHistoryManager();
            manager.attached = false;
            if (2 == ((Session2) manager.host).getHeartbeatMode()) {
                manager.setActive(true);
            }
        }
        return heartbeat;
    }

    /** The console log level, which GogoService raises during a flight and restores after. */
    public int getInitialLogLevel() {
        return Log2.consoleLevel;
    }

    public void setLogLevel(int level) {
        Log2.consoleLevel = level;
    }

    public int getHeartbeatMode() {
        return heartbeatMode;
    }

    /**
     * Both favorites storages are opened at creation, whether or not the session has started. The
     * manager is started only if the session already has.
     */
    public FavoritesManager getFavoritesManager() {
        if (favoritesManager == null) {
            favoritesManager = new FavoritesManager();
            FavoritesManager manager = favoritesManager;
            ContextHolder holder = contextHolder;
            String key = this.storageKey;
            manager.mediaCache = holder;
            manager.accountKey = key;
            manager.blobStore.start(manager.mediaCache, manager.accountKey, null, "favorites_synced_v2");
            manager.operationStore.start(manager.mediaCache, manager.accountKey, null, "favorites_v2");
            if (started) {
                favoritesManager.setHost(this);
            }
        }
        return favoritesManager;
    }

    /**
     * Null until ready. The default group is added before the stored ones, and each stored group
     * is then added by its id.
     */
    public GroupManager getGroupManager() {
        if (!ready) {
            return null;
        }
        if (groupManager == null) {
            groupManager = new GroupManager();
            if (started) {
                GroupManager groups = groupManager;
                groups.host = this;
                groups.queue = ((Session2) groups.host).jobQueue;
                StorageUnit storage = groups.storage;
                StringUtils.literal("groups_v2");
                storage.openFor(this, null, "groups_v2");
                groups.rootGroup = new Group();
                groups.addGroup(groups.rootGroup, false);
                RuleFilter stored = groups.storage.load();
                if (stored != null) {
                    StringUtils.literal("groups");
                    RuleFilter list = ((JsonValue) stored).getElement("groups");
                    if (list != null) {
                        JsonValue node = (JsonValue) list;
                        int count = node.size();
                        for (int i = 0; i < count; i++) {
                            RuleFilter item = node.getElement(i);
                            // A stored group comes back with its id and name, and is then asked
                            // for again like a new one.
                            Group group = new Group();
                            StringUtils.literal("Group");
                            group.readFrom(item);
                            group.setStatus(2);
                            groups.addGroup(group, false);
                            ((BatchSyncManager) groups.queue).enqueue(new GroupRequest(this, group), false, true);
                        }
                    }
                }
            }
        }
        return groupManager;
    }

    public long getHistoryLookback() {
        return historyLookback;
    }

    /**
     * Null until ready. The manager is created only on the main thread; from any other thread this
     * returns null until the main thread has created it.
     */
    public HistoryManager getHistoryManager() {
        if (!ready) {
            return null;
        }
        if (historyManager == null) {
            if (!mainHandler.isCurrentThread()) {
                return null;
            }
            historyManager = new HistoryManager();
            if (started) {
                HistoryManager manager = historyManager;
                StringUtils.checkNotNull(this);
                MapHost host = this;
                HistoryManager impl = manager;
                impl.host = host;
                Session2 session = (Session2) impl.host;
                impl.handler = session.jobQueue;
                impl.ticketBuilder = session.getMessageDispatcher();
                Session2 owner = (Session2) impl.host;
                impl.settings = owner.config;
                impl.clock = owner.serverClock;
                Context context = owner.contextHolder.context;
                impl.prefs = new PreferenceStore(context);
                ExpirationTracker store = impl.timeState;
                store.host = host;
                Session2 storeOwner = (Session2) host;
                store.clock = storeOwner.serverClock;
                long lookback = storeOwner.getHistoryLookback();
                // Lookback -1 selects the 30-day default: 2592000000 ms = 30 × 86400000.
                store.startTime = store.clock.serverTime() - (-1L == lookback ? 2592000000L : lookback);
                store.store = new StorageUnit();
                StorageUnit storage = store.store;
                StringUtils.literal("history_v2");
                storage.openFor(host, null, "history_v2");
                RuleFilter stored = store.store.load();
                if (stored != null) {
                    store.refreshTimes();
                    StringUtils.literal("locExpTs");
                    JsonValue node = (JsonValue) stored;
                    store.pendingMs = node.getLong("locExpTs");
                    store.items.removeAllElements();
                    RuleFilter expired = node.getElement("expired");
                    if (expired != null) {
                        JsonValue list = (JsonValue) expired;
                        int count = list.size();
                        for (int i = 0; i < count; i++) {
                            RuleFilter item = list.getElement(i);
                            app.sync.Ticket ticket = new app.sync.Ticket(false);
                            ticket.readFrom(item);
                            long endTime = ticket.endTime;
                            // Stored expired tickets are kept only if they are still expired and
                            // their end time lies within the store's range. lastCheck tracks
                            // the newest such end time.
                            if (!ticket.isActive() && store.startTime <= endTime && endTime <= store.clock.serverTime()) {
                                store.items.addElement(ticket);
                                store.lastCheck = Math.max(store.lastCheck, ticket.endTime);
                            }
                        }
                    }
                }
                impl.ticketObserver = new XoaManager();
                impl.ticketObserver.host = impl.host;
                // The arrival provider is the one the first g.advXoaPrf profile names (platform_prox
                // by default), set up with that profile's radii, as TriggersManager sets up its own.
                JsonValue xoaProfile = (JsonValue) ((JsonValue) ((JsonValue) config.store).getElement("g.advXoaPrf")).getElement(0);
                String xoaId = xoaProfile.getString("id");
                impl.ticketObserver.transport = "auto_prox".equals(xoaId) ? new AutoProxProvider()
                        : "hybrid_prox".equals(xoaId) ? new HybridArrivalTracker() : new PlatformArrivalProvider();
                impl.ticketObserver.transport.setSession(impl.ticketObserver);
                impl.ticketObserver.transport.attachListener(impl.host);
                impl.ticketObserver.transport.handleResponse(xoaProfile);
                impl.locationHolder = new DeleteAfterComplete();
                impl.locationHolder.context = impl.host;
                impl.locationCounter = new HistoryManager.LocationCounter(host);
            }
        }
        return historyManager;
    }

    /**
     * Null before start. On creation, the trimmer is registered with the cache registry, and the
     * index load is queued at once.
     */
    public ImageCache getImageCache() {
        if (!started) {
            return null;
        }
        if (imageCache == null) {
            imageCache = new ImageCache();
            ImageCache cache = imageCache;
            cache.host = this;
            Session2 host = (Session2) cache.host;
            cache.provider = host.contextHolder;
            String key = host.storageKey;
            StringUtils.literal("image_cache_index_v2");
            cache.indexName = StorageUnit.buildKey(key, "image_cache_index_v2");
            cache.indexStore = new LruCache2(80, 120);
            cache.taskQueue = new TaskScheduler2(((Session2) cache.host).mainHandler);
            cache.taskQueue.start(1);
            TaskScheduler2 queue = cache.taskQueue;
            ImageCache.InitTask loadTask = cache.new InitTask(cache);
            queue.enqueue(loadTask);
        }
        return imageCache;
    }

    /**
     * Null before start and after stop.
     */
    public TaskScheduler2 getWorkQueue() {
        return started ? workQueue : null;
    }

    public LinkedAccountsManager getLinkedAccountsManager() {
        if (!ready) {
            return null;
        }
        if (linkedAccountsManager == null) {
            linkedAccountsManager = new LinkedAccountsManager();
            if (started) {
                LinkedAccountsManager accounts = linkedAccountsManager;
                accounts.session = this;
                StorageUnit storage = accounts.store = new StorageUnit();
                Session2 host = (Session2) accounts.session;
                ContextHolder holder = host.contextHolder;
                String key = host.storageKey;
                StringUtils.literal("linked_accounts_v2");
                storage.start(holder, key, null, "linked_accounts_v2");
                RuleFilter stored = accounts.store.load();
                accounts.root = stored == null ? new JsonValue(2) : stored;
                // A refresh is requested only if config marks an account as linked.
                if (((Session2) accounts.session).config.accountsLinked) {
                    accounts.sync();
                }
            }
        }
        return linkedAccountsManager;
    }

    public LocationManager2 getLocationManager() {
        boolean isReady = this.ready;
        if (!isReady) {
            return null;
        }
        if (locationManager == null) {
            locationManager = new LocationManager2();
            if (started) {
                LocationManager2 manager = locationManager;
                manager.owner = this;
                Session2 host = (Session2) manager.owner;
                manager.clock = host.serverClock;
                manager.manager = host.getBatteryManager();
                ContextHolder holder = ((Session2) manager.owner).contextHolder;
                Context context = holder.context;
                // The Play services geofence provider is used only when all of these hold: Play
                // services is available; the installed com.google.android.gms package and the
                // linked library both report at least 4000000; and a geofencing API class has
                // loaded. Any throw during these checks falls back to the local provider.
                boolean playServices = true;
                try {
                    if (PlayServicesLoader.isAvailable(context)) {
                        boolean recent;
                        try {
                            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                            recent = packageInfo != null && packageInfo.versionCode >= 4000000
                                    && PlayServicesLoader.version >= 4000000;
                        } catch (Throwable e) {
                            recent = false;
                        }
                        if (recent) {
                            boolean apiLoaded;
                            if (PlayServicesLoader.useModernApi) {
                                apiLoaded = GoogleApiClientWrapper.isAvailable() && FusedLocationClient.addGeofencesMethod != null;
                            } else if (!PlayServicesLoader.useLegacyApi || ModernLocationClient.clientClass == null) {
                                apiLoaded = false;
                            } else {
                                apiLoaded = ModernLocationClient.addGeofencesMethod != null;
                            }
                            if (!apiLoaded) {
                                playServices = false;
                            }
                        } else {
                            playServices = false;
                        }
                    } else {
                        playServices = false;
                    }
                } catch (Throwable e) {
                    playServices = false;
                }
                manager.tracker = playServices ? new PlatformProximityProvider(context) : new LocationProximityProvider(context);
                // the manager hears the geofences entered and left (event 8: 16 entered, 32 left)
                manager.tracker.addObserver(manager);
                // The fused provider goes with Play services, the platform one without them. The
                // manager detaches an earlier provider and applies the current profile to the new
                // one.
                Tracker provider = playServices ? new LocationProviderFuse(holder.context) : new LocationStatus(holder.context);
                manager.setProvider(provider);
            }
        }
        return locationManager;
    }

    public LocationManager2 obtainLocationManager() {
        return getLocationManager();
    }

    public SortableVector<Invite> getSentInvites() {
        return sentInvites;
    }

    public int getPollingMode() {
        return pollingMode;
    }

    /**
     * Available before start; started at creation only if the session already has.
     */
    public TicketProtocol getMessageDispatcher() {
        if (messageDispatcher == null) {
            messageDispatcher = new TicketProtocol();
            if (started) {
                TicketProtocol dispatcher = messageDispatcher;
                StringUtils.checkNotNull(this);
                dispatcher.attach((MapHost) this);
            }
        }
        return messageDispatcher;
    }

    public long getServerTime() {
        return serverClock.serverTime();
    }

    /**
     * Null until ready. When the manager is created after start, the self user and self ticket are
     * set up first, then saved users are restored.
     */
    public UserManager getUserManager() {
        boolean isReady = this.ready;
        String username = null;
        if (!isReady) {
            return null;
        }
        if (userManager == null) {
            userManager = new UserManager();
            if (started) {
                UserManager manager = userManager;
                StringUtils.checkNotNull(this);
                MapHost host = this;
                RuleFilter account = config.getCredentials();
                UserManager impl = manager;
                impl.context = host;
                StorageUnit storage = impl.stateStore;
                StringUtils.literal("users_v2");
                storage.openFor(host, null, "users_v2");
                impl.localUser = new TicketSync();
                if (account != null) {
                    username = ((JsonValue) account).getString("un");
                    impl.renameLocalUser(username, false);
                }
                // The local user is keyed by its id once it has one (renameLocalUser above, or the server).
                if (((TicketSync) impl.localUser).owner != null) impl.registerUser(impl.localUser);
                impl.addUser(impl.localUser);
                impl.rootItem = new app.sync.Ticket(true);
                ExpiringRecord selfTicket = impl.rootItem;
                impl.filter = ((app.sync.Ticket) selfTicket).locations;
                ((TicketSync) impl.localUser).addTicket(selfTicket);
                impl.sessionListener = new UserManager.SessionListener(impl.filter);
                host.addListener(impl.sessionListener);
                RuleFilter stored = impl.stateStore.load();
                restore: {
                    if (stored != null) {
                        StringUtils.literal("self");
                        JsonValue node = (JsonValue) stored;
                        RuleFilter selfData = node.getElement("self");
                        if (selfData != null) {
                            TicketSync savedSelf = new TicketSync();
                            savedSelf.readFrom(selfData);
                            // Saved users belong to another account: drop them.
                            if (!StringUtils.equal(username, savedSelf.owner)) {
                                impl.stateStore.delete();
                                break restore;
                            }
                            Session3 self = impl.localUser;
                            MapHost owner = impl.context;
                            ((TicketSync) self).merge(savedSelf, owner);
                        }
                        // Saved users are restored only when restoreUsers is set. Only users still
                        // holding a ticket after pruning are added.
                        if (impl.sendUserList) {
                            long now = ((Session2) impl.context).getServerTime();
                            RuleFilter usersData = node.getElement("users");
                            if (usersData != null) {
                                JsonValue list = (JsonValue) usersData;
                                int count = list.size();
                                for (int i = 0; i < count; i++) {
                                    RuleFilter item = list.getElement(i);
                                    TicketSync user = new TicketSync();
                                    user.readFrom(item);
                                    Vector tickets = user.tickets;
                                    int size = tickets.size();
                                    for (int j = 0; j < size; j++) {
                                        ExpiringRecord ticket = (ExpiringRecord) tickets.elementAt(j);
                                        app.sync.Ticket ticketImpl = (app.sync.Ticket) ticket;
                                        // Restored tickets in state 8 are moved to state 16.
                                        if (8 == ticketImpl.state) {
                                            ticketImpl.setState(16);
                                        }
                                        // Tickets that ended more than 172800000 ms (48 hours)
                                        // before server time are dropped. j and size step back so
                                        // the next ticket is not skipped. At now = 200000000, a
                                        // ticket ending at 20000000 is 180000000 ms old and is
                                        // removed.
                                        if (now - ticketImpl.endTime > 172800000L) {
                                            user.removeTicket(ticket);
                                            j--;
                                            size--;
                                        }
                                    }
                                    if (tickets.size() != 0) {
                                        impl.registerUser(user);
                                        impl.addUser(user);
                                    }
                                }
                            }
                        }
                    }
                }
                impl.suppressSync = false;
                impl.enabled = true;
            }
        }
        return userManager;
    }

    /**
     * Created lazily from the app context on the first call.
     */
    public int getDeviceState() {
        if (deviceState == null) {
            Context context = contextHolder.context;
            deviceState = new DeviceState(context);
        }
        return deviceState.getState();
    }

    /**
     * Parses a launch URL and turns its parts into session events: decoded invites, group names, a
     * ticket, a command, a viewer and a profile. Returns true whenever the session is started and
     * the URL is non-empty, even if no known prefix matched. Otherwise it returns false.
     */
    public boolean openUrl(String url, int flags, Invite invitee) {
        String original = url;
        if (started && !StringUtils.isEmpty(url)) {
            Log2.log(1, "[Briroto.openUrl] Message: " + url);
            InviteUrlParser parsed = new InviteUrlParser();
            parsed.url = url;
            parsed.launchTime = getServerTime();
            ItemCollection<String> prefixes = config.getShortUrlPrefixes();
            if (!StringUtils.isEmpty(url)) {
                int length = url.length();
                String lower = url.toLowerCase();
                // Prefixes are matched on the lowercased text, but slices are cut from the
                // original url at the same indexes. If lowercasing changes the length, the
                // original is searched instead so the indexes still line up.
                if (lower.length() != length) {
                    lower = original;
                }
                Vector prefixList = (SortableVector) prefixes;
                int prefixCount = prefixList.size();
                char[] chars = lower.toCharArray();
                int end;
                // Each pass looks for a prefix at or after start. The first prefix in list order
                // that occurs anywhere wins, not the one that occurs earliest. The loop stops when
                // no prefix occurs.
                for (int start = 0; start < length; start = end) {
                    int p = 0;
                    String prefix = null;
                    for (; p < prefixCount; p++) {
                        prefix = (String) prefixList.elementAt(p);
                        int found = lower.indexOf(prefix, start);
                        if (found >= 0) {
                            start = prefix.length() + found;
                            break;
                        }
                    }
                    if (p >= prefixCount) {
                        break;
                    }
                    if (prefix.endsWith("/")) {
                        // The word before the prefix's slash names the source.
                        int slash = start - 2;
                        while (true) {
                            if (slash >= 0) {
                                char c = chars[slash];
                                if ('/' == c) {
                                    break;
                                }
                                if (c > ' ') {
                                    slash--;
                                    continue;
                                }
                            }
                            slash = -1;
                            break;
                        }
                        if (-1 != slash) {
                            slash++;
                            parsed.sourceName = StringUtils.substring(url, slash, start - 1);
                        }
                    }
                    // Any run of slashes after the prefix is skipped. Trailing characters at or
                    // below a space are trimmed, so the query runs from start to end.
                    for (; start < length && '/' == chars[start]; start++) {}
                    int last;
                    for (end = length; end > start; end = last) {
                        last = end - 1;
                        if (chars[last] > ' ') {
                            break;
                        }
                    }
                    if (end > start) {
                        String query = StringUtils.substring(url, start, end);
                        // Text before the first '?' is kept as the path and also added as a token,
                        // and only the rest is split into parameters. Without a '?', the whole
                        // text is split.
                        int question = query.indexOf('?');
                        if (question >= 0) {
                            parsed.path = StringUtils.substring(query, 0, question);
                            question++;
                            query = query.substring(question);
                            parsed.addCode(parsed.path);
                        }
                        Vector params = StringUtils.split(query, "&");
                        int paramCount = params.size();
                        for (int k = 0; k < paramCount; k++) {
                            String param = (String) params.elementAt(k);
                            int equals = param.indexOf('=');
                            if (equals >= 0) {
                                String name = StringUtils.substring(param, 0, equals);
                                equals++;
                                String value = param.substring(equals);
                                try {
                                    // Values are URL-decoded as UTF-8 before they are stored.
                                    value = URLDecoder.decode(value, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Log2.logThrowable(e, false);
                                }
                                // A trailing number on the name is the parameter's index.
                                int lastIndex = name.length() - 1;
                                char[] nameChars = name.toCharArray();
                                int digit;
                                for (digit = lastIndex; digit >= 0; digit--) {
                                    char c = nameChars[digit];
                                    if (c < '0' || c > '9') {
                                        break;
                                    }
                                }
                                // Example: "r12=x" stores x under "r" at index 12, while "r=x"
                                // stores it at index 1. A name made only of digits becomes an
                                // empty name with that index.
                                if (digit < lastIndex) {
                                    digit++;
                                    parsed.parseParameter(StringUtils.substring(name, 0, digit), (int) StringUtils.parseLong(name.substring(digit)), value);
                                } else {
                                    parsed.parseParameter(name, 1, value);
                                }
                            } else {
                                try {
                                    param = URLDecoder.decode(param, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    Log2.logThrowable(e, false);
                                }
                                // Parts without '=' are decoded and stored as bare tokens.
                                parsed.addCode(param);
                            }
                        }
                    }
                }
            }
            String sourceName = parsed.sourceName;
            String sourceDetail = parsed.sourceDetail;
            // A launch report is sent only when the URL named a source or a source detail.
            if (started && (!StringUtils.isEmpty(sourceName) || !StringUtils.isEmpty(sourceDetail))) {
                diagnostics.addEvent("launch", sourceName, sourceDetail);
            }
            String server = parsed.server;
            // Invites and groups are acted on only when config accepts the parsed server.
            // Otherwise a single event carries the rejected server value instead.
            if (config.isAllowedUrl(server)) {
                Vector codes = parsed.inviteCodes;
                if (codes != null) {
                    int size = codes.size();
                    if (size > 0) {
                        Vector decoded = new SortableVector<>(size);
                        for (int i = 0; i < size; i++) {
                            // Codes that decode to null are dropped, but the event still fires
                            // even if every code was dropped.
                            EventSource invite = decodeInviteWith((String) codes.elementAt(i), flags, invitee);
                            if (invite != null) {
                                decoded.addElement(invite);
                            }
                        }
                        onEvent(this, 65538, 1, decoded);
                    }
                }
                Vector groupNames = parsed.groups;
                if (groupNames != null) {
                    int size = groupNames.size();
                    if (size > 0) {
                        Vector groups = new SortableVector<>(size);
                        for (int i = 0; i < size; i++) {
                            String name = (String) groupNames.elementAt(i);
                            // With bit 1 of flags set, each group name becomes a request event on
                            // the group manager and is not added to the list. The list event below
                            // then still fires, with an empty list.
                            if ((flags & 1) != 0) {
                                getGroupManager().onEvent(this, 9, 1, name);
                            } else {
                                groups.addElement(getGroupManager().findGroup(name));
                            }
                        }
                        onEvent(this, 65538, 8, groups);
                    }
                }
            } else {
                onEvent(this, 65538, 32768, server);
            }
            String viewer = parsed.viewer;
            if (!StringUtils.isEmpty(viewer)) {
                SynchronizedMap<String, RuleFilter> configMap = ((JsonValue) config.store).members;
                if (configMap != null) {
                    configMap.put("g.viewer", new JsonValue(viewer));
                }
            }
            ExpiringRecord ticket = parsed.ticket;
            // A ticket is built here only when the URL did not already carry one. Each piece below
            // creates the ticket on first use, is applied, and is then cleared from parsed so it
            // is not applied twice.
            if (ticket == null) {
                Vector invitees = parsed.invitees;
                if (invitees != null) {
                    int size = invitees.size();
                    if (size > 0 && parsed.ticket == null) {
                        parsed.ticket = (ExpiringRecord) Helpers.createTicket(0L, null, null);
                    }
                    for (int i = 0; i < size; i++) {
                        Invite item = parsed.invitees.elementAt(i);
                        ((app.sync.Ticket) parsed.ticket).addRecord(item);
                    }
                    parsed.invitees = null;
                }
                // A duration of -1 means none was given, and the field is set back to -1 once
                // applied.
                if (parsed.timestamp >= 0L) {
                    if (parsed.ticket == null) {
                        parsed.ticket = (ExpiringRecord) Helpers.createTicket(0L, null, null);
                    }
                    ExpiringRecord target = parsed.ticket;
                    long duration = parsed.timestamp;
                    ((app.sync.Ticket) target).startTicket(duration, null, null);
                    parsed.timestamp = -1L;
                }
                if (parsed.destination != null) {
                    if (parsed.ticket == null) {
                        parsed.ticket = (ExpiringRecord) Helpers.createTicket(0L, null, null);
                    }
                    ExpiringRecord target = parsed.ticket;
                    ItemVersion destination = parsed.destination;
                    ((app.sync.Ticket) target).startTicket(-1L, null, destination);
                    parsed.destination = null;
                }
                if (parsed.title != null) {
                    if (parsed.ticket == null) {
                        parsed.ticket = (ExpiringRecord) Helpers.createTicket(0L, null, null);
                    }
                    ExpiringRecord target = parsed.ticket;
                    String message = parsed.title;
                    ((app.sync.Ticket) target).startTicket(-1L, message, null);
                    parsed.title = null;
                }
                if (parsed.name != null) {
                    if (parsed.ticket == null) {
                        parsed.ticket = (ExpiringRecord) Helpers.createTicket(0L, null, null);
                    }
                    ExpiringRecord target = parsed.ticket;
                    String tag = parsed.name;
                    ((app.sync.Ticket) target).tag = tag;
                    parsed.name = null;
                }
                if (parsed.destinationType != null || parsed.destinationAddress != null || parsed.destinationName != null) {
                    // A destination needs either no type or the type "geo", matched
                    // case-insensitively. Its address is "lat,lng" with optional parentheses:
                    // "(47.6,-122.3)" gives 47.6 and -122.3. Anything other than exactly two
                    // parseable numbers leaves NaN.
                    if (!StringUtils.isEmpty(parsed.destinationType) && !parsed.destinationType.equalsIgnoreCase("geo")) {
                        Log2.log(4, "[UrlParser] Unknown destination type: " + parsed.destinationType);
                    } else if (!StringUtils.isEmpty(parsed.destinationAddress)) {
                        Vector coordinates = StringUtils.split(parsed.destinationAddress.replace("(", "").replace(")", ""), ",");
                        int size = coordinates.size();
                        double latitude = Double.NaN;
                        double longitude;
                        if (2 == size) {
                            try {
                                latitude = Double.parseDouble((String) coordinates.elementAt(0));
                                longitude = Double.parseDouble((String) coordinates.elementAt(1));
                            } catch (NumberFormatException e) {
                                latitude = Double.NaN;
                                longitude = Double.NaN;
                            }
                        } else {
                            longitude = Double.NaN;
                        }
                        LocationPoint2 place = new LocationPoint2(latitude, longitude, null);
                        if (place.hasFix()) {
                            // Without a given name, the two coordinates, each formatted with 5 as
                            // the precision argument and joined by ", ", become the place name.
                            if (parsed.destinationName == null) {
                                parsed.destinationName = StringUtils.format(latitude, 5) + ", " + StringUtils.format(longitude, 5);
                            }
                            place.name = parsed.destinationName;
                            if (parsed.ticket == null) {
                                parsed.ticket = (ExpiringRecord) Helpers.createTicket(0L, null, null);
                            }
                            ((app.sync.Ticket) parsed.ticket).startTicket(-1L, null, place);
                        } else {
                            Log2.log(4, "[UrlParser] Destination has invalid address: " + parsed.destinationAddress);
                        }
                    } else {
                        Log2.log(4, "[UrlParser] Destination has no address");
                    }
                    // The destination fields are cleared whether or not a place was added.
                    parsed.destinationType = null;
                    parsed.destinationAddress = null;
                    parsed.destinationName = null;
                }
                SortableVector<Route.Waypoint> recipients = parsed.recipients;
                if (recipients != null) {
                    // Recipients are added in priority order, so invitee order on the ticket
                    // follows that sort rather than URL order.
                    recipients.sort(new Route.IndexedWaypoint.IndexComparator());
                    int size = parsed.recipients.size();
                    for (int i = 0; i < size; i++) {
                        Route.Waypoint recipient = parsed.recipients.elementAt(i);
                        int type;
                        // Type names match case-insensitively. An unknown name is logged and the
                        // recipient skipped, while an empty name gives type 0.
                        if (!StringUtils.isEmpty(recipient.type)) {
                            if (recipient.type.equalsIgnoreCase("email")) {
                                type = 2;
                            } else if (recipient.type.equalsIgnoreCase("sms")) {
                                type = 3;
                            } else if (recipient.type.equalsIgnoreCase("twitter")) {
                                type = 4;
                            } else if (recipient.type.equalsIgnoreCase("facebook")) {
                                type = 5;
                            } else if (recipient.type.equalsIgnoreCase("evernote")) {
                                type = 10;
                            } else if (recipient.type.equalsIgnoreCase("share")) {
                                type = 8;
                            } else if (recipient.type.equalsIgnoreCase("clipboard")) {
                                type = 9;
                            } else if (recipient.type.equalsIgnoreCase("link")) {
                                type = 6;
                            } else if (recipient.type.equalsIgnoreCase("group")) {
                                type = 7;
                            } else {
                                if (!recipient.type.equalsIgnoreCase("account")) {
                                    Log2.log(4, "[UrlParser] ParsedRecipient has unknown type: " + recipient.type);
                                    continue;
                                }
                                type = 1;
                            }
                        } else {
                            type = 0;
                        }
                        // Email, sms, share, group and account recipients are added only with a
                        // non-empty address. All other types are added either way.
                        if (2 != type && 3 != type && 8 != type && 7 != type && 1 != type || !StringUtils.isEmpty(recipient.address)) {
                            // Twitter and facebook recipients never keep the address or name from
                            // the URL.
                            if (5 == type || 4 == type) {
                                recipient.address = null;
                                recipient.name = null;
                            }
                            Invite created = ShareTarget.create(type, null, recipient.name, recipient.address);
                            if (parsed.ticket == null) {
                                parsed.ticket = (ExpiringRecord) Helpers.createTicket(0L, null, null);
                            }
                            ((app.sync.Ticket) parsed.ticket).addRecord(created);
                        } else {
                            Log2.log(4, "[UrlParser] ParsedRecipient has no address");
                        }
                    }
                    parsed.recipients = null;
                }
                if (parsed.ticket != null) {
                    if (!StringUtils.isEmpty(parsed.source)) {
                        ExpiringRecord target = parsed.ticket;
                        String source = parsed.source;
                        ((app.sync.Ticket) target).key = source;
                    } else if (!StringUtils.isEmpty(parsed.url)) {
                        int colon = parsed.url.indexOf(':');
                        String source = new StringBuilder("url_").append(-1 != colon ? StringUtils.substring(parsed.url, 0, colon) : parsed.url)
                                .toString();
                        ((app.sync.Ticket) parsed.ticket).key = source;
                    } else {
                        ((app.sync.Ticket) parsed.ticket).key = "url";
                    }
                    // The launch time is always attached; the other properties are attached only
                    // when non-empty.
                    parsed.ticket.setProperty(281474976710659L, new Long(parsed.launchTime));
                    if (!StringUtils.isEmpty(parsed.url)) {
                        parsed.ticket.setProperty(281474976710657L, parsed.url);
                    }
                    if (!StringUtils.isEmpty(parsed.referrer)) {
                        parsed.ticket.setProperty(281474976710658L, parsed.referrer);
                    }
                    if (!StringUtils.isEmpty(parsed.medium)) {
                        parsed.ticket.setProperty(281474976710660L, parsed.medium);
                    }
                    if (!StringUtils.isEmpty(parsed.campaign)) {
                        parsed.ticket.setProperty(281474976710661L, parsed.campaign);
                    }
                    if (!StringUtils.isEmpty(parsed.content)) {
                        parsed.ticket.setProperty(281474976710662L, parsed.content);
                    }
                    if (!StringUtils.isEmpty(parsed.term)) {
                        parsed.ticket.setProperty(281474976710663L, parsed.term);
                    }
                }
                ticket = parsed.ticket;
            }
            if (ticket != null) {
                onEvent(this, 65538, 2, ticket);
            }
            String command = parsed.screen;
            if (command != null) {
                onEvent(this, 65538, 4, command);
            }
            String profile = parsed.logLevel;
            // The profile is applied, saved and passed to logging before the event fires, so
            // listeners already see the new level.
            if (!StringUtils.isEmpty(profile)) {
                config.setDebugLogLevel(profile);
                config.setFileLogLevel(profile);
                config.saveConfig();
                Log2.applyConfig(config.store);
                onEvent(this, 65538, 5L > AppConfig.parseLogLevel(profile) ? 128 : 256, null);
            }
            return true;
        }
        return false;
    }

    public EventSource decodeInvite(String code, int flags) {
        return decodeInviteWith(code, flags, null);
    }

    public EventSource decodeInviteWith(String code, int flags, Invite invitee) {
        String normalized = IdParser.normalize(code);
        // Returns null before start or when normalization yields null.
        if (started && normalized != null) {
            Log2.log(1, "[Briroto.decodeInvite] Code: " + normalized);
            // Invite codes are base-32 digits ('-' is ignored); bits 35 and 36 give the kind of invite.
            long value = 0L;
            decode: {
                if (normalized != null) {
                    int length = normalized.length();
                    // Only normalized codes of 6 to 128 characters are read. A code outside that
                    // length leaves value at 0, and so does a character the table maps below zero.
                    // A value of 0 reads as kind 0 below.
                    if (length >= 6 && length <= 128) {
                        char[] chars = normalized.toCharArray();
                        int count = chars.length;
                        long bits = 0L;
                        for (int i = 0; i < count; i++) {
                            int c = chars[i];
                            if ('-' != c) {
                                int digit;
                                // Only characters from '0' to 'z' index the table, offset by '0',
                                // so the table covers exactly that span. Any other character
                                // counts as invalid.
                                if (c >= '0' && c <= 'z') {
                                    int[] table = IdParser.decodeTable;
                                    c -= '0';
                                    digit = table[c];
                                } else {
                                    digit = -1;
                                }
                                if (digit < 0) {
                                    break decode;
                                }
                                // Each digit shifts in 5 bits, so a long holds only the last 12
                                // digits whole plus 4 bits of the 13th, and earlier digits fall
                                // off the top. Bits 35 and 36 are the low two bits of the eighth
                                // digit counted from the end. A digit value of 9 (binary 01001) in
                                // that place gives kind 1.
                                bits = (bits << 5) + digit;
                            }
                        }
                        value = bits;
                    }
                }
            }
            // Kind 0 maps to type 1, kind 1 to type 2 and kind 3 to type 3. Kind 2 gives type 0,
            // and no invite is made.
            int kind = (int) (value >> 35) & 3;
            int type;
            if (kind != 0) {
                if (kind != 1) {
                    if (kind != 3) {
                        type = 0;
                    } else {
                        type = 3;
                    }
                } else {
                    type = 2;
                }
            } else {
                type = 1;
            }
            if (type == 0) {
                return null;
            }
            EventBus2 invite = new EventBus2();
            invite.setProperty(281474976710657L, normalized);
            // Types 1 and 2 go to a decode job on the session's queue. Type 3 goes through the
            // card path only when cards are enabled; otherwise the invite fires its event with the
            // code at once. The invite is returned before any job finishes, so callers learn the
            // result through its events.
            if (type != 1 && type != 2) {
                if (type != 3) {
                    invite.onEvent(this, 2, 2, normalized);
                } else {
                    // Card invites have no decoding request in this engine; they fail like
                    // invites of an unknown kind.
                    invite.onEvent(this, 2, 2, normalized);
                }
            } else {
                InviteRequest job = new InviteRequest(this, normalized, invite, flags, invitee);
                jobQueue.enqueue(job, false, true);
            }
            return invite;
        }
        return null;
    }

    /**
     * Refuses before start and without consent; otherwise history sends the ticket.
     */
    public boolean sendTicket(Ticket ticket) {
        if (!started) {
            return false;
        }
        if (!consentManager.hasConsent()) {
            return false;
        }
        return getHistoryManager().createTicket(ticket);
    }

    /**
     * Modes 1 and 3 are always accepted. Mode 2 is accepted only while the device state is not 3.
     * Any other value is ignored and the current mode kept.
     */
    public void setPollingMode(int mode) {
        if (1 == mode) {
            pollingMode = mode;
        } else if (3 == mode) {
            pollingMode = mode;
        } else if (2 == mode && 3 != getDeviceState()) {
            pollingMode = mode;
        }
    }

    /**
     * Ignores an empty type or token. Push state is refreshed first. A job is queued only when the
     * token differs from the one config already holds for that type.
     */
    public void registerDeviceToken(String type, String token) {
        if (started && !StringUtils.isEmpty(type) && !StringUtils.isEmpty(token)) {
            Log2.log(2, "[Briroto.registerDeviceToken]");
            if (StringUtils.equal(config.getPushToken(type), token)) {
                return;
            }
            BatchSyncManager queue = jobQueue;
            DeviceRegisterRequest job = new DeviceRegisterRequest(this, type, token);
            queue.enqueue(job, false, true);
        }
    }

    @Override
    public boolean addListener(Event listener) {
        return eventBus.addListener(listener);
    }

    @Override
    public ItemCollection<Event> getListeners() {
        return eventBus.listeners;
    }

    /**
     * Events are dispatched with this session as the source, whatever the sender.
     */
    @Override
    public void onEvent(EventSource sender, int type, int events, Object data) {
        EventBus bus = eventBus;
        StringUtils.checkNotNull(this);
        bus.dispatch((EventSource) this, sender, type, events, data);
    }

    @Override
    public void setProperty(long key, Object value) {
        eventBus.values.put(key, value);
    }

    @Override
    public boolean removeListener(Event listener) {
        return eventBus.removeListener(listener);
    }

    /**
     * Lets stop() run on the main thread when it was called from another thread.
     */
    public static class StopTask implements Runnable {
        public EventSource target;

        public StopTask(EventSource target) {
            this.target = target;
        }

        @Override
        public void run() {
            ((Session2) target).stop();
        }
    }

    /**
     * Deferred deactivation posted by activeChange. It does nothing once the session has stopped.
     * It clears the session's pointer to itself before calling setActive(false), so a later
     * release can schedule a fresh task.
     */
    public static class DeactivateTask implements Runnable {
        public Session2 session;

        public DeactivateTask(Session2 session) {
            this.session = session;
        }

        @Override
        public void run() {
            Session2 owner = session;
            if (!owner.started) {
                return;
            }
            owner.deactivateTask = null;
            owner.setActive(false);
        }
    }
}
