/*
 * Keeps location points in most-recent-first order and persists them as a JSON "pls" array through
 * a storage unit. The list is loaded lazily on the first addItem. Re-adding an entry that isSameAs
 * an existing one only moves that entry to the front. A new item is inserted at the front, the
 * list is saved, and the item's image is queued for storage in the image cache.
 */
package app.sync;

import app.device.ContextHolder;
import app.device.FileStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.Component;
import app.core.EventSource;
import java.util.Vector;

public class RecentItems implements Component
{
    public MapHost host;
    public String tag;
    public SortableVector<LocationPoint2> items;
    public ContextHolder proximity;
    /**
     * savePlaylist writes only when this unit's storage backend is set; otherwise the save is
     * silently skipped.
     */
    public StorageUnit store = new StorageUnit();

    /**
     * Writes at most the first 128 entries, each as an object through writeTo; for example, 200
     * items persist only the 128 most recent.
     */
    public void savePlaylist()
    {
        JsonValue root = new JsonValue(2);
        int count = items.size();
        if (count > 128) {
            count = 128;
        }
        JsonValue array = new JsonValue(1);
        for (int i = 0; i < count; i++) {
            ProviderHost info = (ProviderHost)items.elementAt(i);
            JsonValue node = new JsonValue(2);
            info.writeTo(node, 0);
            Vector elements = array.elements;
            if (elements != null) {
                elements.addElement(node);
            }
        }
        StringUtils.requireKey("pls");
        root.putValue("pls", array);
        StorageUnit unit = store;
        FileStore backend = unit.storage;
        if (backend != null) {
            StorageUnit.saveTo(backend, unit.key, root);
        }
    }

    public RecentItems()
    {
    }

    public void setHost(EventSource owner)
    {
        this.host = (MapHost)owner;
    }

    public void addItem(LocationPoint2 item)
    {
        if (item == null) {
            return;
        }
        // On the first add, items are restored from the stored "pls" array in saved order. With
        // nothing stored, the list starts empty.
        if (items == null) {
            items = new SortableVector<LocationPoint2>();
            JsonValue saved = (JsonValue) store.load();
            if (saved != null) {
                items.removeAllElements();
                StringUtils.requireKey("pls");
                JsonValue playlistArray = (JsonValue) saved.getElement("pls");
                if (playlistArray != null) {
                    JsonValue pls = (JsonValue)playlistArray;
                    int size = pls.size();
                    for (int i = 0; i < size; i++) {
                        JsonValue entry = (JsonValue) pls.getElement(i);
                        LocationPoint2 loc = new LocationPoint2();
                        loc.readFrom(entry);
                        items.addElement(loc);
                    }
                }
            }
        }
        // An entry that already matches is moved to the front instead of being added again.
        boolean handled = false;
        int count = items.size();
        for (int i = 0; i < count; i++) {
            LocationPoint2 entry = items.elementAt(i);
            if (entry.isSameAs(item)) {
                // A match already at index 0 is neither moved nor saved again.
                if (i != 0) {
                    items.removeElementAt(i);
                    items.insertElementAt(entry, 0);
                    savePlaylist();
                }
                handled = true;
                break;
            }
        }
        if (handled) {
            return;
        }
        // The in-memory list is not trimmed; the 128 limit applies only when saving.
        items.insertElementAt(item, 0);
        savePlaylist();
        Stateful image = item.image;
        // The image is queued only when the cache is enabled and attached to a host, and the
        // request holds an image with a non-empty key.
        if (image != null && host != null) {
            ImageCache imageCache = ((Session2)host).getImageCache();
            ImageRequest request = (ImageRequest)image;
            String key = request.key;
            ImageCache cache = (ImageCache)imageCache;
            if (!cache.disabled && request.image != null && !StringUtils.isEmpty(key)) {
                if (cache.host != null) {
                    ServiceCallbacks queue = cache.taskQueue;
                    ImageCache.StoreTask task = cache.new StoreTask(cache, request, key, false);
                    ((TaskScheduler2)queue).enqueue(task);
                }
            }
        }
    }
}
