/*
 * Keeps the resort's contact directory and refreshes it from a remote plist feed. A lazily built
 * singleton takes one feed URL from the resort's "contactsID" and starts a refresh when it is
 * created. A refresh walks the URL list one entry at a time: each dataLoaded or dataFailed
 * callback advances fetchIndex and calls fetchNext until the list is used up. loadContacts reads
 * bundled or named contacts, drops entries with no phone or SMS number and, when the root carries
 * tags, swaps in buildSections' tag-filtered copy of the downloaded root.
 */
package app.data;

import android.app.Activity;
import android.widget.Toast;

import com.welriria.app.TappedApp;

import app.plist.Dictionary;
import app.plist.DictionaryText;
import app.plist.FieldComparator;
import app.plist.ObjectArray;
import app.plist.Value;
import app.net.DataCallback;

import java.io.File;
import java.util.Collections;
import java.util.Date;

public class ContactsManager implements DataCallback {
    public static ContactsManager instance = null;

    /**
     * Feed entries, each a Dictionary with a "url"; fetchNext reads them by fetchIndex.
     */
    public ObjectArray urls = new ObjectArray(1);
    public Dictionary contactsRoot;
    public Dictionary emergencyContact;
    /**
     * Starting at the epoch makes the elapsed time in refresh span all time since 1970, so the
     * first call fetches unless its interval is longer.
     */
    public Date lastUpdated = new Date(0);
    public boolean refreshing;
    public boolean failed;
    public int fetchIndex;
    public long refreshInterval;
    /**
     * Sizes of the resort's "villageMaps" and "summerVillageMaps" arrays, set in getInstance and
     * used by buildSections to shift summer map indexes.
     */
    public int villageMapCount;
    public int summerVillageMapCount;

    public static final String CONTACTS_UPDATED_ACTION = TappedApp.packageName + ".contactsUpdated";

    public static ContactsManager getInstance() {
        if (instance ==  null) {
            instance = new ContactsManager();
            // Without "contactsID" the URL list stays empty, so a later refresh reaches the end of
            // the list at once and only stamps lastUpdated and broadcasts.
            if (TappedApp.resort.resortData.getString("contactsID") != null) {
                boolean debug = TappedApp.isDebuggable;
                String s = String.format("https://api.example/httpEndpoint?r=%s&strip=1",
                        TappedApp.resort.resortData.getString("contactsID"));
                Dictionary urlDict = new Dictionary();
                urlDict.put("url", s);
                instance.urls.items.add(urlDict);

                ObjectArray villageMaps = (ObjectArray) TappedApp.resort.resortData.map.get("villageMaps");
                if (villageMaps != null)
                    instance.villageMapCount = villageMaps.size();
                villageMaps = (ObjectArray) TappedApp.resort.resortData.map.get("summerVillageMaps");
                if (villageMaps != null)
                    instance.summerVillageMapCount = villageMaps.size();
                if (instance.urls != null)
                    instance.refresh(null, false);
            }
        }
        return instance;
    }

    /**
     * Returns true when no filter is given or the item has no "tags" dictionary; otherwise every
     * filter tag, by its string form, must be true in the item's tags. For filter ["ski",
     * "summer"] and item tags {ski: true}, "summer" is not true, so the result is false.
     */
    public final boolean matchesTags(Dictionary item, ObjectArray filterTags) {
        if (filterTags != null) {
            Dictionary tags = (Dictionary) item.map.get("tags");
            if (tags != null) {
                int size = filterTags.size();
                for (int i = 0; i < size; i++) {
                    if (!tags.getBoolean(filterTags.get(i).toString()))
                        return false;
                }
            }
        }
        return true;
    }

    public void invalidateCache() {
        // The epoch makes the next refresh pass its elapsed-time check and fetch again.
        lastUpdated = new Date(0);
    }

    @Override
    public void dataLoaded(String s1, String s2)  {
        if (s1 != null) {
            // A successful parse replaces contactsRoot and saves it to "ContactsRoot.plist", which
            // buildSections reloads when contactsRoot is null; a null body or a parse or save
            // exception marks the chain failed.
            try {
                contactsRoot = (Dictionary) AppUtils.parsePlist(s1);
                AppUtils.savePlist("ContactsRoot.plist", contactsRoot);
            } catch (Exception ex) {
                ex.printStackTrace();
                failed = true;
            }
        } else {
            this.failed = true;
        };
        // Advancing after a failure too keeps the chain moving, so the remaining URLs are still
        // tried.
        this.fetchNext(++fetchIndex);
    }

    public Dictionary loadContacts(String name) {
        Dictionary root;
        if (name != null)
            root = (Dictionary)AppUtils.loadPlist((File)null, name);
        else {
            root = TappedApp.resort.getContacts();
            ObjectArray groups = (ObjectArray) root.map.get("contactGroups");
            // The Emergency group is taken only when it is the last of at least two groups; its
            // first contact becomes emergencyContact, the fallback of findEmergencyContact, and
            // the group is removed from the groups shown.
            if (groups.size() > 1) {
                Dictionary group = (Dictionary) groups.get(groups.size() - 1);
                String section = group.getString("section");
                if (section.contains("Emergency")) {
                    ObjectArray list = (ObjectArray) group.map.get("list");
                    emergencyContact = (Dictionary) list.get(0);
                    groups.items.remove(group);
                }
            }
        }

        sortAndClean((ObjectArray) root.map.get("contactGroups"));

        // When the root carries "tags", a refresh is requested (subject to the interval) and the
        // groups are replaced by the downloaded root's groups filtered by these tags; a null
        // result from buildSections keeps the current groups.
        if (urls != null) {
            Value tags = (Value) root.map.get("tags");
            if (tags != null) {
                refresh(null, false);
                ObjectArray contactGroups = buildSections((ObjectArray) root.map.get("tags"));
                if (contactGroups != null)
                    root.put("contactGroups", contactGroups);
            }
        }
        // Roots without their own "keys" get DEFAULT_KEYS.
        if ((Value) root.map.get("keys") == null)
            root.put("keys", DEFAULT_KEYS);
        return root;
    }

    public final void sortAndClean(ObjectArray contactGroups) {
        for (Dictionary group : contactGroups) {
            ObjectArray list = (ObjectArray) group.map.get("list");
            if (list != null) {
                // Walking backwards lets an item be removed without shifting the indexes still to
                // be visited.
                for (int i = list.size(); --i >= 0; ) {
                    Dictionary item = (Dictionary) list.get(i);
                    String itemNumber = item.getString("number");
                    String itemSms = item.getString("sms");
                    // Contacts with neither a phone number nor an SMS number are dropped.
                    if (((itemNumber == null) || (itemNumber.length() == 0)) &&
                        ((itemSms == null) || (itemSms.length() == 0))) {
                        list.items.remove(i);
                    }

                    Value mapId = (Value)item.map.get("menu");
                    // The "menu" value moves to the "cfile" key, which is one of DEFAULT_KEYS.
                    if (mapId != null) {
                        String s = item.getString("menu");
                        Value removed = item.map.remove("menu");
                        item.put("cfile", s);
                    }
                }
                // Groups flagged "noSort" keep feed order; the others are sorted by their "name"
                // field.
                if (!group.getBoolean("noSort")) {
                    String keys[] = { "name" };
                    Collections.sort(list.items, new FieldComparator(list, keys));
                }
            }
        }
    }

    public boolean refresh(Activity activity, boolean force) {
        // force zeroes the interval so any time since the last update qualifies. Example: with an
        // interval of 3600000 ms and a last update 10 minutes ago, 600000 is not greater, so
        // nothing is fetched.
        refreshInterval = force ? 0 : Prefs.getRefreshInterval("pref_refreshDeals");

        if (!refreshing && System.currentTimeMillis() - lastUpdated.getTime() > refreshInterval) {
            if (TappedApp.isNetworkAvailable()) {
                failed = false;
                fetchIndex = 0;
                refreshing = true;
                fetchNext(fetchIndex);
            } else {
                // When offline, the given activity gets a message and nothing is fetched;
                // getInstance passes a null activity.
                AppUtils.showMessage(activity, "Information not available");
            }
        }

        // True while a fetch chain is in progress, including one started by this call whose
        // callbacks have not yet run.
        return refreshing;
    }

    public final void fetchNext(int i) {
        // After the last URL, lastUpdated is stamped and the update is broadcast only when no
        // fetch failed. Otherwise a toast appears and lastUpdated keeps its old value, so the next
        // refresh tries again. refreshing is cleared in both cases.
        if (i < urls.size()) {
            String url = ((Dictionary) urls.items.get(i)).getString("url");
            TappedApp.sessionData.loadData(this, url, refreshInterval);
        } else {
            if (!failed) {
                lastUpdated = new Date();
                TappedApp.sendNoteBroadcast(CONTACTS_UPDATED_ACTION, -1);
            } else {
                Toast.makeText(TappedApp.appContext, "Unable to refresh contacts", Toast.LENGTH_LONG).show();
            }
            refreshing = false;
        }
    }

    @Override
    public void dataFailed(String s1, String s2)  {
        failed = true;
        fetchNext(++fetchIndex);
    }

    public ObjectArray buildSections(ObjectArray tags) {
        if (tags != null) {
            // The downloaded root is reloaded from "ContactsRoot.plist" when no fetch has set it
            // in this session.
            if (contactsRoot == null)
                contactsRoot = (Dictionary)AppUtils.loadPlist(TappedApp.filesDir, "ContactsRoot.plist");
            try {
                ObjectArray maps = TappedApp.resort.getVillageMaps();
                // Placement uses "mapKey" lookups when the first village map has a "mapKey", and
                // numeric "mapId" values otherwise.
                boolean hasMapKeys = maps != null && ((Dictionary)maps.get(0)).map.get("mapKey") != null;
                ObjectArray contactGroups = (ObjectArray) contactsRoot.map.get("contactGroups");

                ObjectArray newContactGroups = new ObjectArray(10);
                for (Dictionary group : contactGroups) {
                    ObjectArray list = (ObjectArray) group.map.get("list");
                    ObjectArray newList = new ObjectArray(20);
                    for (Dictionary item : list) {
                        if (matchesTags(item, tags)) {
                            if (hasMapKeys) {
                                Dictionary coordinates = (Dictionary) item.map.get("coordinates");
                                // The first map whose "mapKey" appears in the item's "coordinates"
                                // supplies "rect", and its index becomes "map"; later maps are
                                // skipped.
                                if (coordinates != null) {
                                    int mapCount = maps.size();
                                    for (int index = 0; index < mapCount; index++) {
                                        Dictionary map = (Dictionary) maps.get(index);
                                        String key = map.getString("mapKey");
                                        String s = coordinates.getString(key);
                                        if (s != null) {
                                            item.put("rect", s);
                                            item.put("map", index);
                                            break;
                                        }
                                    }
                                }
                            } else {
                                int mapId = item.getInt("mapId");
                                if (mapId >= 0) {
                                    // In summer, a "summer"-tagged item's mapId is shifted down
                                    // past the winter maps when summer maps exist or the id lies
                                    // beyond them. Example: with villageMapCount 3, mapId 4
                                    // becomes map 1.
                                    if (TappedApp.resort.summer) {
                                        Dictionary tagsDict = (Dictionary)item.map.get("tags");
                                        boolean summerItem = tagsDict != null && tagsDict.getBoolean("summer");
                                        if (summerItem && (summerVillageMapCount > 0 || mapId >= villageMapCount))
                                            mapId -= villageMapCount;
                                    }
                                    item.put("map", mapId);
                                }
                            }
                            newList.items.add(item);
                        }
                    }
                    // Groups with no matching contacts are left out; kept groups copy only
                    // "section" and "noSort".
                    if (newList.size() > 0) {
                        Dictionary newGroup = new Dictionary();
                        newGroup.put("list", newList);
                        newGroup.put("section", group.map.get("section"));
                        newGroup.put("noSort", group.map.get("noSort"));
                        newContactGroups.items.add(newGroup);
                    }
                }
                // With no surviving groups, a missing root or any caught exception, the result is
                // null, and loadContacts then keeps its own groups.
                if (newContactGroups.size() > 0) {
                    sortAndClean(newContactGroups);
                    return newContactGroups;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public Dictionary findEmergencyContact() {
        Dictionary root = TappedApp.resort.getContacts();
        // Filter tags come from the bundled contacts, while candidates come from the downloaded
        // root's "emergencyGroup". The first match wins. With no match the method returns
        // emergencyContact, which stays null unless loadContacts(null) found an Emergency group.
        ObjectArray tags = (ObjectArray) root.map.get("tags");
        // Without a contacts feed (no "contactsID") there is no root: the bundled Emergency group's
        // contact stands.
        if (contactsRoot == null)
            return emergencyContact;
        Dictionary eg = (Dictionary) contactsRoot.map.get("emergencyGroup");
        ObjectArray list = (ObjectArray) eg.map.get("list");
        for (Dictionary item : list) {
            if (matchesTags(item, tags))
                return item;
        }
        return emergencyContact;
    }

    public static final ObjectArray DEFAULT_KEYS;
    static {
        DEFAULT_KEYS = new ObjectArray(8);
        DictionaryText key = new DictionaryText("imageUrl");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("number");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("sms");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("mailto");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("rect");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("z_detail");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("cfile");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("z_reservations");
        DEFAULT_KEYS.items.add(key);
        key = new DictionaryText("url");
        DEFAULT_KEYS.items.add(key);
    }
}
