package app.sync;

import app.device.KeyValueStore;
import app.device.ContextHolder;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.Component;
import app.core.EventSource;
import app.model.RecentItem;
import java.util.Vector;

public class RecentItems implements Component
{
    public MapHost host;
    public String tag;
    public SortableVector<RecentItem> items;
    public ContextHolder proximity;
    public StorageUnit store = new StorageUnit();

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
        root.putString("pls", array);
        StorageUnit unit = store;
        KeyValueStore backend = unit.backend;
        if (backend != null) {
            StorageUnit.write(backend, unit.name, root);
        }
    }

    public RecentItems()
    {
    }

    public void setHost(EventSource owner)
    {
        this.host = (MapHost)owner;
    }

    public void addItem(RecentItem item)
    {
        if (item == null) {
            return;
        }
        if (items == null) {
            items = new SortableVector<RecentItem>();
            JsonValue saved = store.load();
            if (saved != null) {
                items.removeAllElements();
                StringUtils.requireKey("pls");
                JsonValue playlistArray = ((JsonValue)saved).getArray("pls");
                if (playlistArray != null) {
                    JsonValue pls = (JsonValue)playlistArray;
                    int size = pls.size();
                    for (int i = 0; i < size; i++) {
                        JsonValue entry = pls.getElement(i);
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
            RecentItem entry = items.elementAt(i);
            if (entry.accept(item)) {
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
        items.insertElementAt(item, 0);
        savePlaylist();
        ImageInfo image = ((LocationPoint2)item).image;
        if (image != null && host != null) {
            ImageProvider imageCache = ((Session2)host).getImageCache();
            ImageRequest request = (ImageRequest)image;
            String key = request.key;
            ImageCache cache = (ImageCache)imageCache;
            if (!cache.disabled && request.image != null && !StringUtils.isEmpty(key)) {
                if (cache.host != null) {
                    ServiceCallbacks queue = cache.taskQueue;
                    ImageCache.LoadTask task = cache.new LoadTask(cache, image, key, false);
                    ((TaskScheduler2)queue).enqueue(task);
                }
            }
        }
    }
}
