/*
 * Keeps the ordered list of card groups for a host together with a reference count for each group.
 * It saves every group after the first into a storage unit and raises events on its own bus when
 * groups are added, removed or all ready. getOrCreateGroup normalizes a name and reuses a
 * case-insensitive match; otherwise it creates a group, adds it and enqueues a GroupRequest on the
 * job queue. host, queue and rootGroup are not assigned in this class, and with no host set,
 * creation returns null.
 */
package app.sync;

import app.device.FileStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.Handler2;
import app.location.api.ItemCollection;
import app.core.EventSource;
import app.core.Event;
import java.util.Vector;

public class GroupManager implements EventSource
{
    public CardContainer            rootGroup;                 
    public MapHost              host;
    public TicketView              queue;
    public SortableVector<CardContainer>  groups = new SortableVector<CardContainer>();                      
    public ReferenceCounter<CardContainer>          groupRefs = new ReferenceCounter<CardContainer>();              
    public StorageUnit              storage = new StorageUnit();                
    public EventBus                 eventBus;
    /**
     * Set once every group after the first has state 4; nothing in this class clears it again.
     */
    public boolean                allReady;
    
    public GroupManager()
    {
        StringUtils.trace("GroupManager");
    	
        eventBus   = new EventBus("GroupManager");
        
        allReady   = false;
    }
    
    public CardContainer getOrCreateGroup(String name, boolean manage)
    {
        if (host == null)
            return null;
        
        String      nm = ShareTarget.normalizeAddress(name, true);
        
        if (nm == null)
            return null;
        
        // The lookup uses the normalized name, so two spellings that normalize alike return the
        // same group.
        CardContainer  existing = (CardContainer)findGroup(nm);
        
        if (existing != null)
            return existing;
        
        Group       cg = new Group();
        
        cg.groupId = nm; 
        cg.setTitle(nm);
        cg.setStatus(2);
        
        // The group is added before the request is queued, so findGroup sees it at once and a
        // second call with the same name returns it instead of creating another.
        addGroup(cg, manage);
        
        GroupRequest req = new GroupRequest(host, cg);
        
        ((BatchSyncManager)queue).enqueue(req, false, true);
        
        return cg;
    }
    
    public boolean isValidGroupName(String name)
    {
        return ShareTarget.classifyAddress(name) == 0;
    }
    
    public CardContainer getGroup(String name)
    {
        return getOrCreateGroup(name, true);
    }
    
    public void removeGroup(CardContainer cg, boolean manage)
    {
        // The reference count is decremented even when the group was not in the list; the steps
        // below run only for an actual removal.
        boolean       nr = groups.removeElement(cg);
        
        groupRefs.decrement(cg);
        
        if (nr)
        {
            if (manage)
                saveGroups();
            
            cg.setParent((MapHost)null);
            
            checkAllReady();
            
            onEvent(host, 9, 8, cg);
        }
    }
    
    public final void saveGroups()
    {
        // With no groups the saved object has no "groups" key; with exactly one group it holds an
        // empty list, because index 0 is skipped.
        JsonValue          gs         = new JsonValue(2);
        int                sz         = groups.size();
        
        if (sz > 0)
        {
            JsonValue      groupsList = new JsonValue(1);
            
            // the first group is not stored
            for (int i = 1; i < sz; i++)
            {
            	Handler2 cg = (CardContainer)groups.elementAt(i);
                JsonValue          gi = new JsonValue(2);
                
                cg.writeTo(gi, 0);
                
                Vector items = groupsList.elements;
                
                if (items != null)
                    items.addElement(gi);
            }
            
            StringUtils.trace("groups");
            gs.putValue("groups", groupsList);
            
        }
        
        StorageUnit st = this.storage;
        FileStore   fs = st.storage;
        
        // Without a backing file store nothing is written.
        if (fs != null)
            StorageUnit.saveTo(fs, st.key, gs);
    }
    
    /**
     * With zero or one group the loop checks nothing, so the first call marks the manager ready
     * and fires in-mask 9, out-mask 32.
     */
    public void checkAllReady()
    {
        if (allReady)
            return;
        
        int             sz = groups.size();
        
        // the first group is not checked
        for (int i = 1; i < sz; i++)
        {
            if (groups.elementAt(i).getState() != 4)
                return;
        }
        
        allReady = true;
        
        onEvent(host, 9, 32, null);
    }
    
    public CardContainer findGroup(String name)
    {
        if (StringUtils.isEmpty(name))
            return null;
        
        int               sz = groups.size();
        
        for (int i = 0; i < sz; i++)
        {
            CardContainer    g  = groups.elementAt(i);
            String             nm = g.getName();

            // Groups with an empty name never match; the comparison ignores case, and the first
            // match in list order wins.
            if (!StringUtils.isEmpty(nm))
                if (name.equalsIgnoreCase(nm))
                    return g;
        }
        
        return null;
    }

    @Override
    public boolean removeListener(Event listener)
    {
        return eventBus.removeListener(listener);
    }
    
    /**
     * Decrements the group's reference count, passes the new count to hideCards and returns it;
     * with no host it returns 0 and changes nothing.
     */
    public int indexOfGroup(CardContainer cg)
    {
        if (host == null)
            return 0;
        
        int                rc = groupRefs.decrement(cg);
        
        ((CardContainer)cg).hideCards(rc);
        
        return rc;
    }
    
    public void addGroup(CardContainer cg, boolean manage)
    {
        // This method makes no duplicate check; getOrCreateGroup calls findGroup first, so direct
        // callers must not add the same group twice.
        groups.addElement(cg);
        
        cg.setParent(host);
        
        if (manage)
            saveGroups();
        
        // The root group is left out of the readiness check when it is added.
        if (cg != rootGroup)
            checkAllReady();
        
        onEvent(host, 9, 4, cg);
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
}
