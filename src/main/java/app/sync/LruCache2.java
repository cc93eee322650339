/*
 * Bounded cache from string keys to components, with a linked queue of keys keeping their use
 * order. put adds new keys to the queue. Once the queue reaches maxSize, put evicts from the tail
 * until minSize remain. Putting an existing key replaces its value and re-adds the key, moving it
 * to the add end.
 */
package app.sync;

import app.device.SynchronizedMap;
import app.location.api.Component;

public class LruCache2 implements AutoProxListener
{
    public SynchronizedMap<String, CacheEntry> entries;
    public TypedPayload<String> recency;

    public int minSize;
    public int maxSize;

    public LruCache2(int minSize, int maxSize)
    {
        this.minSize = minSize;
        this.maxSize = maxSize;

        this.entries = new SynchronizedMap<String, CacheEntry>(maxSize + 1);
        this.recency = new LinkedQueue<String>();
    }

    public void put(String key, Component value)
    {
        CacheEntry entry = this.entries.get(key);

        if (null == entry)
        {
            entry = new DefaultCacheEntry();

            entry.value = value;
            entry.position = ((LinkedQueue<String>)this.recency).add(key);

            this.entries.put(key, entry);

            LinkedQueue<String> queue = (LinkedQueue<String>)this.recency;
            // Example: with minSize 2 and maxSize 4, adding the fourth distinct key makes the size
            // 4. That triggers removal of two tail keys, leaving 2.
            if (queue.getSize() >= this.maxSize)
            {
                // shrink down to the minimum size, dropping from the tail
                while (queue.getSize() > this.minSize)
                {
                    LinkedQueue.Node last = (LinkedQueue.Node)queue.tail;

                    this.entries.remove(last.getValue());

                    queue.remove(last);
                }
            }
            return;
        }

        entry.value = value;

        ((LinkedQueue<String>)this.recency).remove(entry.position);

        entry.position = ((LinkedQueue<String>)this.recency).add(key);
    }

    public static class CacheEntry implements Component
    {
        public Component value;
        public TypedMarker<String> position;
    }

    public static class DefaultCacheEntry extends CacheEntry
    {
    }
}
