/*
 * Fetches one user's profile from the server and applies it to the local session once parsing
 * finishes. appendTo builds the request path, UserProfile collects the parsed JSON values, and
 * isReady acts on the result. It updates the nickname and the avatar request. For a self request
 * it also stores the account creation time, loads or migrates the local favorites state, and
 * queues a favorites download when the versions differ. cancel swaps in an empty profile so a
 * retry starts from nothing.
 */
package app.sync;

import app.device.FileStore;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.location.api.RuleFilter;
import app.core.Event;
import java.util.Hashtable;
import java.util.Vector;

public class UserSyncTask extends BaseRequest
{
    public MapHost      host;
    public Session3     session;
    public UserProfile  profile;
    public String       userId;
    public boolean      self;
    
    /**
     * The session must be a TicketSync, or the cast throws. Its enabled flag selects the self
     * request and owner supplies the user id. The profile also serves as the request's
     * response holder.
     */
    public UserSyncTask(MapHost host, Session3 session)
    {
        this.host     = host;
        this.session  = session;
        
        TicketSync us = (TicketSync)session;
        
        this.self     = us.active;
        this.userId   = us.owner;
        
        profile       = new UserProfile();
        request       = profile;
    }

    /**
     * Returns true only for the self request, which also asks for the versions field.
     */
    @Override public boolean appendTo(StringBuilder sb)
    {
        sb.append("users/");
        
        boolean meData = self;
        
        if (meData)
            sb.append("self?fields=versions");
        else
            sb.append(userId);
        
        return meData;
    }

    /**
     * Response holder that the JSON parser feeds key by key; message is compared with key names to
     * choose the target field.
     */
    public static class UserProfile extends ResponseHolder
    {
        public String  name;
        public String  avatar;
        public String  favorites;
        public long    accountCreated = 0L;
        
        /**
         * Event codes 1, 2 and 3 each accept their own set of keys, and unknown keys are ignored;
         * the method returns true for every key.
         */
        @Override public boolean onValue(int event, JsonScanner s)
        {
            switch (event)
            {
            case 1:
                // "result" fills the inherited title field, which isReady checks for "ok".
                if (message.equals("result"))
                    title = s.readStringCopy(true);
                break;
            case 2:
                // account_created stays 0 when absent, which isReady treats as no value; time,
                // error and error_detail fill inherited fields rather than profile ones.
                if (message.equals("name"))
                    name = s.readStringCopy(false);
                else
                if (message.equals("avatar"))
                    avatar = s.readStringCopy(false);
                else
                if (message.equals("account_created"))
                    accountCreated = s.getLong();
                else
                if (message.equals("time"))
                    timestamp = s.getLong();
                else
                if (message.equals("error"))
                    detail = s.readStringCopy(true);
                else
                if (message.equals("error_detail"))
                    hint = s.readStringCopy(true);
                break;
            case 3:
                // The favorites string is compared in isReady with the local favorites blob
                // version.
                if (message.equals("favorites"))
                    favorites = s.readStringCopy(false);
                break;
            }
            
            return true;
        }
        
        @Override public boolean endObject(int depth)
        {
            // Only the close of the depth-1 object pops the parser's context; the callback must be
            // a JsonParser.
            if (depth == 1)
                ((JsonParser)callback).popContext();
            
            return true;
        }
    }
    
    /**
     * When the result is "ok", applies the parsed profile and returns true; otherwise returns
     * false, and detaches the user when the session is not active.
     */
    @Override public boolean isReady()
    {
        if (profile.title.equals("ok"))
        {
            TicketSync us;
            boolean    upd;
            boolean    refresh;
            
            // The nickname is replaced only when it differs and the session's nicknameSynced flag
            // is set; a change then triggers both a session event and a user manager sync.
            if (!StringUtils.equal(profile.name, ((TicketSync)session).nickname)
                && (us = (TicketSync)session).nicknameSynced)
            {
                us.nickname = profile.name;
                
                upd     = true;
                refresh = true;
            }
            else
            {
                upd     = false;
                refresh = false;
            }
            
            Event          state = ((TicketSync)session).avatar;
            String         av    = profile.avatar;
            ImageRequest   ir    = (ImageRequest)state;
            
            // A new avatar key restarts the image request only when the avatar manager reports
            // that an update is needed, or when the session is inactive or has no host.
            if (!StringUtils.equal(av, ir.key))
            {
                TicketSync     ts = (TicketSync)session;
                MapHost        ms;
                boolean        needsUpdate;
                
                if (ts.active && (ms = ts.host) != null)
                    needsUpdate = ((Session2)ms).getAvatarManager().needsUpdate();
                else
                    needsUpdate = true;
                
                if (needsUpdate)
                {
                    // State is reset and url cleared before in-mask 7, out-mask 1 is fired on the
                    // request itself, with the request as the value.
                    ir.state = 0;
                    ir.key   = profile.avatar;
                    ir.url   = null;
                    
                    state.onEvent(host, 7, 1, state);
                    
                    refresh = true;
                }
            }
            
            if (upd)
            {
                session.onEvent(host, 3, 1, session);
            }
            
            if (refresh)
            {
                ((Session2)host).getUserManager().syncIfAttached();
            }
            
            // The account time and favorites are handled only for the self request, the only path
            // that asks for versions.
            if (self)
            {
                AppConfig    asm = ((Session2)host).config;
                long         oc  = ((JsonValue)asm.store).getLong("g.accCrtd");
                long         nc  = profile.accountCreated;
                
                // Example: stored 0 and reply 1500 writes 1500 and saves the config; a reply of 0
                // never overwrites, and an equal value skips the save.
                if ((0L != nc) && (oc != nc))
                {
                    SynchronizedMap<String, RuleFilter> fields = ((JsonValue)asm.store).members;
                    
                    if (fields != null)
                        fields.put("g.accCrtd", new JsonValue(nc));
                    
                    asm.saveConfig();
                }
                
                if (profile.favorites != null)
                {
                    CallbackListener mgr = ((Session2)host).getFavoritesManager();
                    String           ver = profile.favorites;
                    FavoritesManager fm  = (FavoritesManager)mgr;
                    
                    // Local favorites state is loaded only once, while the operation list is
                    // still null. It is saved again afterwards even when nothing was read.
                    if (fm.operations == null)
                    {
                        // Current format: a leftover legacy operation file is deleted, then the
                        // blob, version, operations, next index and optional draft are restored
                        // from the blob store.
                        if (fm.blobStore.exists())
                        {
                            if (fm.operationStore.exists())
                            {
                                StorageUnit legacy = fm.operationStore;
                                FileStore   fs     = legacy.storage;
                                
                                if (fs != null)
                                    fs.deleteFile(legacy.key);
                            }
                            
                            JsonValue st = (JsonValue)fm.blobStore.load();
                            
                            fm.favoritesData = st.getElement("blob");
                            fm.blobVersion   = st.getString("blob_version");
                            fm.operations    = st.getElement("operations");
                            fm.nextOperation = st.getLong("next_operation");
                            
                            RuleFilter dr = st.getElement("draft");
                            
                            if (dr != null)
                                fm.draft = FavoritesManager.fromMap(dr);
                        }
                        else
                        {
                            // No blob store yet: start with an empty operation list, then migrate
                            // the legacy store if one exists.
                            fm.operations = new JsonValue(1);
                            
                            if (fm.operationStore.exists())
                            {
                                RuleFilter old = fm.operationStore.load();
                                
                                if (old != null)
                                {
                                    JsonValue  ov = (JsonValue)old;
                                    RuleFilter dr = ov.getElement("dr");
                                    
                                    // The legacy draft stored under "dr" becomes the favorites
                                    // draft as a Ticket.
                                    if (dr != null)
                                    {
                                        Ticket r = new Ticket(false);
                                        
                                        r.readFrom(dr);
                                        
                                        fm.draft = r;
                                    }
                                    
                                    RuleFilter favs = ov.getElement("favs");
                                    
                                    // each stored favorite becomes an "add" operation on the blob
                                    if (favs != null)
                                    {
                                        fm.ensureFavorites();
                                        
                                        long      tag = ((JsonValue)fm.favoritesData).getLong("next_tag");
                                        JsonValue fl  = (JsonValue)favs;
                                        int       n   = fl.size();
                                        
                                        // Items are walked from last to first. Example: three
                                        // favorites with next_tag 10 get tags 10, 11 and 12 for
                                        // indices 2, 1 and 0, and next_tag becomes 13; each
                                        // operation also takes the next op_index from
                                        // nextOperation.
                                        while (--n >= 0)
                                        {
                                            RuleFilter item = fl.getElement(n);
                                            Ticket     r    = new Ticket(false);
                                            
                                            r.readFrom(item);
                                            
                                            RuleFilter ticket = FavoritesManager.toMap(r);
                                            JsonValue  op     = new JsonValue(2);
                                            
                                            SynchronizedMap<String, RuleFilter> action = op.members;
                                            
                                            if (action != null)
                                                action.put("action", new JsonValue("add"));
                                            
                                            SynchronizedMap<String, RuleFilter> tagFields = op.members;
                                            
                                            if (tagFields != null)
                                                tagFields.put("tag", new JsonValue(tag));
                                            
                                            Hashtable ticketFields = op.members;
                                            
                                            if (ticketFields != null)
                                                ticketFields.put("ticket", ticket);
                                            
                                            long index = fm.nextOperation++;
                                            
                                            SynchronizedMap<String, RuleFilter> indexFields = op.members;
                                            
                                            if (indexFields != null)
                                                indexFields.put("op_index", new JsonValue(index));
                                            
                                            Vector items = ((JsonValue)fm.operations).elements;
                                            
                                            if (items != null)
                                                items.addElement(op);
                                            
                                            // Each operation is recorded in the list and applied
                                            // to the blob at once, so the two stay in step.
                                            FavoritesManager.applyOperation(fm.favoritesData, op);
                                            
                                            tag += 1L;
                                        }
                                        
                                        SynchronizedMap<String, RuleFilter> blobFields = ((JsonValue)fm.favoritesData).members;
                                        
                                        if (blobFields != null)
                                            blobFields.put("next_tag", new JsonValue(tag));
                                        
                                        // Saved here after the migration, and saved again at the
                                        // end of the outer block.
                                        fm.saveFavorites();
                                    }
                                }
                                
                                // Runs whenever the legacy store existed, even if its load
                                // returned null: the migrated legacy file is deleted.
                                fm.operationStore.delete();
                            }
                        }
                        
                        fm.saveFavorites();
                    }
                    
                    // Any difference between the server's string and the local blob version queues
                    // a FavoritesRequest on the job queue of the favorites manager's host.
                    if (!StringUtils.equal(ver, fm.blobVersion))
                    {
                        MapHost          ms    = fm.host;
                        BatchSyncManager queue = ((Session2)ms).jobQueue;
                        FavoritesRequest req   = new FavoritesRequest(ms);
                        
                        ((BatchSyncManager)queue).enqueue(req, false, true);
                    }
                }
            }
            
            return true;
        }
        
        // When the result is not "ok", an active session stays attached and an inactive one is
        // detached.
        if (((TicketSync)session).active)
            return false;
        
        ((Session2)host).getUserManager().detachUser(session);
        
        return false;
    }


    @Override
    public void cancel()
    {
        // A fresh holder drops any partly parsed values; request must point at the same object,
        // because parsing fills request while isReady reads profile.
        profile = new UserProfile();
        request = profile;
    }
}
