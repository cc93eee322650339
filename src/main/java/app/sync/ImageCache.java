/*
 * Caches images in an LRU memory cache and on disk, with a JSON index kept in the cache directory.
 * InitTask sets up the store and index fields that every disk method uses: it opens the store,
 * loads or creates the index (a cleanup time plus an entry list holding la, url, fn and et),
 * builds indexMap keyed by file name, and runs cleanup. Disk work runs as BaseJob tasks on
 * taskQueue, while loadImage and discardImage touch the memory cache directly. Index changes stay
 * in memory until FlushTask calls saveIndex.
 */
package app.sync;

import app.device.BitmapEncoder;
import app.device.BitmapSource;
import app.device.FileStore;
import app.device.ContextHolder;
import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.RuleFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImageCache implements ProviderContext {
    /**
     * Name of the index file in cacheStore; cleanup never deletes it.
     */
    public String indexName;
    public MapHost host;
    public ContextHolder provider;
    public FileStore cacheStore;
    /**
     * Root index object holding "cleanup" and "index".
     */
    public RuleFilter metaRoot;
    /**
     * Entry list in insertion order; cleanup trims it from the front.
     */
    public RuleFilter indexEntries;
    public TaskScheduler2 taskQueue;
    /**
     * The same entries keyed by "fn" for lookups by file name.
     */
    public RuleFilter indexMap;
    /**
     * Set when no store opens or a write fails; putImage and removeEntry then do nothing.
     */
    public boolean disabled;
    public LruCache2 indexStore;
    public String cacheName;

    /**
     * Writes the request's image to disk, pinned when requested.
     */
    public class StoreTask extends BaseJob {
        public ImageCache owner;
        public ImageRequest request;
        public String url;
        public boolean pinned;

        public StoreTask(ImageCache owner, ImageRequest request, String url, boolean pinned) {
            this.owner = owner;
            this.request = request;
            this.url = url;
            this.pinned = pinned;
        }

        @Override
        public void execute() {
            this.owner.putImage(this.url, (BitmapSource) ((ImageRequest) this.request).image, this.pinned);
        }
    }

    public class FlushTask extends BaseJob {
        public ImageCache owner;

        public FlushTask(ImageCache owner) {
            this.owner = owner;
        }

        @Override
        public void execute() {
            this.owner.saveIndex();
        }
    }

    public class RemoveTask extends BaseJob {
        public ImageCache owner;
        public String url;

        public RemoveTask(ImageCache owner, String url) {
            this.owner = owner;
            this.url = url;
        }

        @Override
        public void execute() {
            this.owner.removeEntry(this.url);
        }
    }

    public class InitTask extends BaseJob {
        public ImageCache owner;

        public InitTask(ImageCache owner) {
            this.owner = owner;
        }

        @Override
        public void execute() {
            int i = 0;
            ImageCache cache = this.owner;
            // Tries openStore(false), then openStore(true); if both return null the cache is
            // disabled and the index stays unset.
            cache.cacheStore = cache.openStore(false);
            if (cache.cacheStore == null) {
                cache.cacheStore = cache.openStore(true);
                if (cache.cacheStore == null) {
                    cache.disabled = true;
                    return;
                }
            }
            cache.metaRoot = StorageUnit.loadFrom(cache.cacheStore, cache.indexName);
            // Without a saved index a new one is built with the cleanup stamp at now, so the first
            // trim waits 30 days.
            if (cache.metaRoot == null) {
                cache.metaRoot = new JsonValue(2);
                cache.indexEntries = new JsonValue(1);
                JsonValue stamp = new JsonValue(System.currentTimeMillis());
                Hashtable rootMap = ((JsonValue) cache.metaRoot).members;
                if (rootMap != null) {
                    rootMap.put("cleanup", stamp);
                }
                Hashtable indexHolder = ((JsonValue) cache.metaRoot).members;
                if (indexHolder != null) {
                    indexHolder.put("index", cache.indexEntries);
                }
            } else {
                cache.indexEntries = ((JsonValue) cache.metaRoot).getElement("index");
            }
            // Rebuilt from the list on every start; if two entries share a file name the later one
            // wins.
            cache.indexMap = new JsonValue(2);
            int length = ((JsonValue) cache.indexEntries).size();
            while (i < length) {
                JsonValue jsonValue = (JsonValue) ((JsonValue) cache.indexEntries).getElement(i);
                ((JsonValue) cache.indexMap).putValue(jsonValue.getString("fn"), jsonValue);
                i++;
            }
            cache.cleanup();
        }
    }

    public ImageCache() {
        StringUtils.touch("ImageCache");
        this.cacheName = "ImageCache";
        this.disabled = false;
    }

    /**
     * Returns false and leaves the request alone unless it and the key are present and the session
     * has started; otherwise state becomes 1 and key the given string.
     */
    public boolean loadImage(ImageRequest m, String host) {
        Component cached = null;
        boolean z = false;
        if (m != null && !StringUtils.isEmpty(host) && this.host != null && ((Session2) this.host).started) {
            ImageRequest dispatchable = m;
            ImageRequest imageRequest = (ImageRequest) dispatchable;
            imageRequest.state = 1;
            imageRequest.key = host;
            // Only requests with priority bit 0 set consult the memory cache.
            if ((imageRequest.priority & 1) != 0) {
                z = true;
            }
            BitmapSource bitmapSource;
            if (z) {
                // memory cache lookup, refreshing the entry's recency on a hit
                LruCache2 index = this.indexStore;
                LruCache2.CacheEntry cacheEntry = index.entries.get(host);
                if (cacheEntry != null) {
                    ((LinkedQueue<String>) index.recency).remove(cacheEntry.position);
                    cacheEntry.position = ((LinkedQueue<String>) index.recency).add(host);
                    cached = cacheEntry.value;
                }
                bitmapSource = (BitmapSource) cached;
                if (bitmapSource != null) {
                    imageRequest.image = (BitmapEncoder) bitmapSource;
                    imageRequest.state = 2;
                    // A hit fills the image, sets state 2 and fires event 7 synchronously.
                    dispatchable.onEvent(this.host, 7, 1, m);
                    return true;
                }
            }
            ((TaskScheduler2) this.taskQueue).enqueue(new ImageFetcher(this.host, dispatchable));
            m.onEvent(this.host, 7, 1, m);
            return true;
        }
        return false;
    }

    /**
     * Falls back to the secondary location when the primary store can't be opened.
     */
    public final FileStore openStore(boolean z) {
        FileStore openFor = FileStore.openPrimary(this.provider.context, this.cacheName, z);
        return openFor == null ? FileStore.openSecondary(this.provider.context, this.cacheName, z) : openFor;
    }

    public void saveIndex() {
        this.cacheStore.writeText(this.indexName, TimeFormat.serialize(this.metaRoot));
    }

    // trims the index and orphaned files at most once every 30 days
    public final void cleanup() {
        String str;
        StringUtils.touch("cleanup");
        long lastCleanup = ((JsonValue) this.metaRoot).getLong("cleanup");
        // 2592000000 ms is 30 days (30 × 86 400 000).
        if (System.currentTimeMillis() - lastCleanup < 2592000000L) {
            return;
        }
        int length = ((JsonValue) this.indexEntries).size();
        int i = 0;
        // Removes unpinned entries from the front until 100 remain; a removal shifts the next
        // entry into slot i, so i advances only past pinned ones. E.g. 130 entries with the first
        // 10 pinned loses the 30 unpinned entries right after them.
        while (length > 100 && i < length) {
            JsonValue jsonValue = (JsonValue) ((JsonValue) this.indexEntries).getElement(i);
            if (jsonValue.getBoolean("et")) {
                i++;
            } else {
                str = jsonValue.getString("fn");
                ((JsonValue) this.indexMap).removeKey(str);
                ((JsonValue) this.indexEntries).removeElement(i);
                length--;
            }
        }
        // Any file not named in indexMap, other than the index file itself, is deleted.
        Enumeration elements = this.cacheStore.listNames().elements();
        while (elements.hasMoreElements()) {
            str = (String) elements.nextElement();
            if (!str.equals(this.indexName) && !((JsonValue) this.indexMap).hasKey(str)) {
                this.cacheStore.deleteFile(str);
            }
        }
        // The new stamp stays in memory until saveIndex writes it.
        JsonValue stamp = new JsonValue(System.currentTimeMillis());
        Hashtable rootMap = ((JsonValue) this.metaRoot).members;
        if (rootMap != null) {
            rootMap.put("cleanup", stamp);
        }
    }

    /**
     * Maps the URL to its file name with toKey, then drops it from the map, the first matching
     * list entry, and disk.
     */
    public void removeEntry(String host) {
        if (!this.disabled && !StringUtils.isEmpty(host)) {
            host = StringUtils.toKey(host);
            ((JsonValue) this.indexMap).removeKey(host);
            int length = ((JsonValue) this.indexEntries).size();
            for (int i = 0; i < length; i++) {
                if (host.equals(((JsonValue) ((JsonValue) this.indexEntries).getElement(i)).getString("fn"))) {
                    ((JsonValue) this.indexEntries).removeElement(i);
                    break;
                }
            }
            this.cacheStore.deleteFile(host);
        }
    }

    /**
     * Drops the memory copy at once and queues disk removal; returns true even when nothing was
     * cached.
     */
    public boolean discardImage(String host) {
        if (StringUtils.isEmpty(host) || this.host == null) {
            return false;
        }
        LruCache2 index = this.indexStore;
        LruCache2.CacheEntry cacheEntry = index.entries.get(host);
        if (cacheEntry != null) {
            index.entries.remove(host);
            ((LinkedQueue<String>) index.recency).remove(cacheEntry.position);
        }
        ((TaskScheduler2) this.taskQueue).enqueue(new RemoveTask(this, host));
        return true;
    }

    /**
     * Returns true only when the bytes were written and indexed.
     */
    public boolean putImage(String host, BitmapSource bitmapSource, boolean z) {
        boolean a = false;
        if (this.disabled || StringUtils.isEmpty(host)) {
            return a;
        }
        BitmapEncoder encoder = (BitmapEncoder) bitmapSource;
        // Encodes lazily; a failed encode returns false without disabling the cache.
        if (encoder.encode == null) {
            if (!encoder.encode() || encoder.encode == null) {
                return false;
            }
        }
        String fileName = StringUtils.toKey(host);
        // An already indexed file name is never overwritten.
        if (((JsonValue) this.indexMap).getElement(fileName) != null) {
            return false;
        }
        a = this.cacheStore.writeBytes(fileName, encoder.encode, encoder.getEncodedSize());
        // The encoded buffer is released whether or not the write succeeded.
        encoder.encode = null;
        // "la" is the store time, "fn" the disk file name, and "et" the pin flag cleanup honours.
        if (a) {
            JsonValue jsonValue = new JsonValue(2);
            long now = System.currentTimeMillis();
            if (jsonValue.members != null) {
                jsonValue.putLong("la", now);
            }
            if (jsonValue.members != null) {
                jsonValue.putString("url", host);
            }
            if (jsonValue.members != null) {
                jsonValue.putString("fn", fileName);
            }
            if (jsonValue.members != null) {
                jsonValue.putBoolean("et", z);
            }
            if (this.indexEntries != null) {
                Vector elements = ((JsonValue) this.indexEntries).elements;
                if (elements != null) {
                    elements.addElement(jsonValue);
                }
            }
            if (this.indexMap != null) {
                ((JsonValue) this.indexMap).putValue(fileName, jsonValue);
            }
        } else {
            // A failed write disables all further puts and removals.
            this.disabled = true;
        }
        return a;
    }
}
