/*
 * Keeps a consent record as a JSON draft in a storage unit and reports changes through its own
 * event bus. attach must run first: it binds the host session, opens storage and loads the draft,
 * then, unless exempt, registers a one-shot ConsentListener on the host. The nested callbacks
 * handle server replies. The fetch callback merges the server copy into the draft, and the update
 * and revoke callbacks clear inFlight and save. Each callback fires an event on the host with
 * in-mask 28 and its own out-mask for each outcome. getConsentState and hasConsent only read the
 * draft in memory.
 */
package app.sync;

import app.device.DeviceInfo;
import app.device.ContextHolder;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.ItemCollection;
import app.location.api.RuleFilter;
import app.core.EventSource;
import app.core.Event;
import java.util.Hashtable;

public class ConsentManager implements ItemMarker 
{
    public MapHost           host;
    public EventBus           eventBus;
    public Event              listener;
    public StorageUnit        storage;
    /**
     * Consent record as a JSON object; after loadDraft it is never null, because a missing stored
     * record is replaced by an empty object.
     */
    public RuleFilter              draft;
    /**
     * Cleared by attach and by every update or revoke callback; while it is true,
     * ConsentFetchCallback drops a fetched reply without firing its event.
     */
    public boolean            inFlight;
    /**
     * When true, attach returns before registering the listener, getConsentState reports "exempt",
     * hasConsent is true and requestConsent does nothing.
     */
    public boolean            exempt;
    
    public ConsentManager()
    {
        StringUtils.trace("ConsentManager");
        
        // The bus exists from construction, so listeners can be added before attach runs.
        eventBus = new EventBus("ConsentManager");
        storage  = new StorageUnit();
        exempt   = false;
    }
    
    public void attach(MapHost host)
    {
        this.host = host;
        
        StorageUnit       st      = storage;
        // host must be a Session2 or this cast throws; its context and storage key locate the
        // stored consent record.
        Session2          session = (Session2)this.host;
        ContextHolder context = session.contextHolder;
        String            url     = session.storageKey;
        
        StringUtils.trace("consent_manager");
        
        // Storage must be started before loadDraft, which reads through it.
        st.start(context, url, null, "consent_manager");
        
        loadDraft();
        
        inFlight = false;
        
        if (exempt)
            return;
        
        // With no stored consent yet, listeners get in-mask 28 and out-mask 1 at once, before any
        // fetch happens.
        if (StringUtils.equal(getConsentState(), "none"))
            onEvent(this.host, 28, 1, null);
        
        // update is false, so the listener calls requestConsent instead of uploading the draft.
        listener = new ConsentListener(this, false);
        
        this.host.addListener(listener);
    }
    
    public final void loadDraft()
    {
        draft = storage.load();
        
        // Example: on a first run with nothing stored, this yields an empty object and
        // getConsentState then returns "none".
        if (draft == null)
            draft = new JsonValue(2);
    }
    
    public String getConsentState()
    {
        if (exempt)
            return "exempt";
        
        RuleFilter current = draft;
        
        if (current == null)
            return "none";
        
        StringUtils.trace("consent");
        
        // A draft whose member table is null counts the same as one without the "consent" key.
        Hashtable fields = ((JsonValue)current).members;
        
        if ((fields == null) ? false : fields.containsKey("consent"))
            return ((JsonValue)draft).getString("consent");
        
        return "none";
    }
    
    public boolean hasConsent()
    {
        // Both "yes" and the exempt state count as consent; "no", "none" and any other stored
        // string do not.
        return StringUtils.equal(getConsentState(), "yes")
            || StringUtils.equal(getConsentState(), "exempt");
    }
    
    public final void saveDraft()
    {
        storage.save(draft);
    }
    
    public void requestConsent() 
    {
        if (exempt)
            return;
        
        StringUtils.touch(this);
        
        ConsentManager mgr = this;
        ConsentFetchCallback    cb  = new ConsentFetchCallback(mgr);
        ConsentRequest req = new ConsentRequest(cb);
        // The request goes onto the host's job queue, and ConsentFetchCallback handles the reply.
        TicketView queue = ((Session2)host).jobQueue;
        
        ((BatchSyncManager)queue).enqueue(req, false, true);
    }
    
    /**
     * Changes the draft in memory only and saves nothing, so a caller must save or upload it
     * afterwards; each put is skipped when the draft has no member table.
     */
    public final void writeConsentFields(boolean consent, String type, long partnerId) 
    {
        if (draft == null)
            loadDraft();
        
        if (consent)
        {
            RuleFilter current = draft;
            
            StringUtils.trace("consent");
            
            SynchronizedMap<String, RuleFilter> fields = ((JsonValue)current).members;
            
            if (fields != null)
                fields.put("consent", new JsonValue("yes"));
        }
        else
        {
            RuleFilter current = draft;
            
            StringUtils.trace("consent");
            
            SynchronizedMap<String, RuleFilter> fields = ((JsonValue)current).members;
            
            if (fields != null)
                fields.put("consent", new JsonValue("no"));
        }
        
        RuleFilter current = draft;
        
        StringUtils.trace("created_time");
        
        // created_time comes from the host's server time, not from the device clock.
        long created = ((Session2)host).getServerTime();
        
        SynchronizedMap<String, RuleFilter> createdFields = ((JsonValue)current).members;
        
        if (createdFields != null)
            createdFields.put("created_time", new JsonValue(created));
        
        SynchronizedMap<String, RuleFilter> typeFields = ((JsonValue)draft).members;
        
        if (typeFields != null)
            typeFields.put("type", new JsonValue(type));
        
        SynchronizedMap<String, RuleFilter> partnerFields = ((JsonValue)draft).members;
        
        if (partnerFields != null)
            partnerFields.put("partner_id", new JsonValue(partnerId));
        
        RuleFilter appTarget = draft;
        String     appName   = DeviceInfo.getAppName(((Session2)host).contextHolder.context);
        
        SynchronizedMap<String, RuleFilter> appFields = ((JsonValue)appTarget).members;
        
        if (appFields != null)
            appFields.put("application", new JsonValue(appName));
        
        RuleFilter versionTarget = draft;
        String     appVersion    = DeviceInfo.getAppVersion(((Session2)host).contextHolder.context);
        
        SynchronizedMap<String, RuleFilter> versionFields = ((JsonValue)versionTarget).members;
        
        if (versionFields != null)
            versionFields.put("app_version", new JsonValue(appVersion));
        
        SynchronizedMap<String, RuleFilter> privacyFields = ((JsonValue)draft).members;
        
        // Both policy version fields are written as the constant 1 on every call.
        if (privacyFields != null)
            privacyFields.put("privacy_policy_version", new JsonValue(1L));
        
        SynchronizedMap<String, RuleFilter> termsFields = ((JsonValue)draft).members;
        
        if (termsFields != null)
            termsFields.put("terms_conditions_version", new JsonValue(1L));
    }
    
    /**
     * Copies one key from a server reply into the draft only when its element type is 8 (read
     * through its integer field) or 32 (read through getString); any other type or an absent key
     * leaves the draft unchanged.
     */
    public final void copyConsentField(RuleFilter src, String key) 
    {
        Hashtable srcFields = ((JsonValue)src).members;
        
        if ((srcFields == null) ? false : srcFields.containsKey(key))
        {
            JsonValue  s     = (JsonValue)src;
            RuleFilter value = s.getElement(key);
            
            if (((JsonValue)value).type == 8)
            {
                RuleFilter d      = draft;
                long       number = ((JsonValue)value).integer;
                
                SynchronizedMap<String, RuleFilter> fields = ((JsonValue)d).members;
                
                if (fields != null)
                    fields.put(key, new JsonValue(number));
            }
            else
            if (((JsonValue)value).type == 32)
            {
                RuleFilter d    = draft;
                String     text = s.getString(key);
                
                SynchronizedMap<String, RuleFilter> fields = ((JsonValue)d).members;
                
                if (fields != null)
                    fields.put(key, new JsonValue(text));
            }
        }
    }

    @Override
    public boolean removeListener(Event listener)
    {
        return eventBus.removeListener(listener);
    }

    @Override
    public boolean addListener(Event listener)
    {
        return eventBus.addListener(listener);
    }

    @Override
    public ItemCollection<Event> getListeners()
    {
        return eventBus.listeners;
    }

    /**
     * Passes this manager to the bus as the dispatcher, together with the given source, masks and
     * value.
     */
    @Override
    public void onEvent(EventSource source,
                        int inMask, int outMask, Object value)
    {
    	EventBus bus = eventBus;
    	
    	StringUtils.touch(this);
    	
        bus.dispatch((EventSource)this, source, inMask, outMask, value);
    }
    
    @Override
    public void setProperty(long key, Object value)
    {
        eventBus.values.put(key, value);
    }
    
    /**
     * One-shot listener; attach registers it on the host with update false.
     */
    public static class ConsentListener implements Event
    {
        public ConsentManager owner;
        public boolean              update;
        
        public ConsentListener(ConsentManager owner, boolean update)
        {
            this.owner   = owner;
            this.update  = update;
        }
        
        @Override
        public void onEvent(EventSource source, int inMask, int outMask, Object value)
        {
            // Acts only on in-mask 1 with bit 4 of the out-mask set; any other event leaves it
            // registered.
            if (1 == inMask)
            {
                if ((outMask & 4) != 0)
                {
                    if (update)
                    {
                        TicketView queue = ((Session2)source).jobQueue;
                        // Uploads the owner's current draft; ConsentUpdateCallback saves that
                        // draft once the server accepts it.
                        ConsentRequest2         req   = new ConsentRequest2(new ConsentUpdateCallback(owner), owner.draft);
                        
                        ((BatchSyncManager)queue).enqueue(req, false, true);
                    }
                    else
                    {
                        owner.requestConsent();
                    }
                    
                    StringUtils.touch(this);
                    
                    // Removing itself after the first match stops a repeated host event from
                    // sending a second request.
                    source.removeListener(this);
                }
            }
        }        
    }    
    
    /**
     * Both outcomes clear inFlight, but only success saves the draft; out-masks 8 and 16 tell the
     * two apart.
     */
    public static class ConsentRevokeCallback implements BaseRequest2.Callback
    {
        public ConsentManager owner;
        
        public ConsentRevokeCallback(ConsentManager owner)
        {
            this.owner = owner;
        }

        @Override
        public void onSuccess(BaseRequest2 request, RuleFilter response, RuleFilter configuration)
        {
            owner.inFlight = false;
            
            owner.saveDraft();
            
            owner.onEvent(owner.host, 28, 8, null);
        }
        
        @Override
        public void onFailure(BaseRequest2 request, String error)
        {
            owner.inFlight = false;
            
            owner.onEvent(owner.host, 28, 16, error);
        }        
    }    
        
    public static class ConsentFetchCallback implements BaseRequest2.Callback
    {
        public ConsentManager owner;
        
        public ConsentFetchCallback(ConsentManager owner)
        {
            this.owner = owner;
        }
        
        @Override
        public void onSuccess(BaseRequest2 request, RuleFilter response, RuleFilter configuration)
        {
            // While inFlight is set, the fetched copy is dropped and no event fires, so it never
            // overwrites the draft during an upload.
            if (owner.inFlight)
                return;
            
            StringUtils.trace("id");
            
            JsonValue    r  = (JsonValue)response;
            RuleFilter        id = r.getElement("id");
            
            // The reply is merged only when it carries an id whose type is not 64; fields missing
            // from the reply keep their draft values.
            if ((null != id) && (64 != ((JsonValue)id).type))
            {
                owner.copyConsentField(r, "consent");
                owner.copyConsentField(r, "created_time");
                owner.copyConsentField(r, "type");
                owner.copyConsentField(r, "partner_id");
                owner.copyConsentField(r, "application");
                owner.copyConsentField(r, "app_version");
                owner.copyConsentField(r, "privacy_policy_version");
                owner.copyConsentField(r, "terms_conditions_version");
                
                owner.saveDraft();
            }
            
            // Fires whether or not anything was merged.
            owner.onEvent(owner.host, 28, 32, null);
        }
        
        @Override
        public void onFailure(BaseRequest2 request, String message)
        {
            owner.onEvent(owner.host, 28, 64, message);
        }
    }    
    
    /**
     * Success clears inFlight and saves the uploaded draft; failure clears inFlight but leaves the
     * draft unsaved in memory.
     */
    public static class ConsentUpdateCallback implements BaseRequest2.Callback
    {
        public ConsentManager owner;
        
        public ConsentUpdateCallback(ConsentManager owner)
        {
            this.owner = owner;
        }

        @Override
        public void onSuccess(BaseRequest2 request, RuleFilter response, RuleFilter configuration)
        {
            owner.inFlight = false;
            
            owner.saveDraft();
            
            owner.onEvent(owner.host, 28, 2, null);
        }
        
        @Override
        public void onFailure(BaseRequest2 request, String error)
        {
            owner.inFlight = false;
            
            owner.onEvent(owner.host, 28, 4, error);
        }        
    }    
}
