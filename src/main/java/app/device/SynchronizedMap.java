package app.device;

import app.location.api.Mapping;

import java.util.Hashtable;

/**
 * Hashtable locks each call separately and rejects null keys and values; check-then-act sequences
 * still need outer synchronization.
 */
public class SynchronizedMap<K, V> extends Hashtable<K, V> implements Mapping<K, V> {
    public SynchronizedMap() {
    }

    public SynchronizedMap(int capacity) {
        super(capacity);
    }
}
