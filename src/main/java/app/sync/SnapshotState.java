package app.sync;

import app.device.SortableVector;
import app.device.SynchronizedMap;
import app.location.api.Component;

/**
 * Holds records as both a sortable list and a string-keyed map; version and timestamp start at
 * zero.
 */
public class SnapshotState implements Component
{
    public long                         version       = 0L;
    public SortableVector<ExpiringRecord>   records       = new SortableVector<ExpiringRecord>();
    public SynchronizedMap<String, ExpiringRecord>   recordsByKey = new SynchronizedMap<String, ExpiringRecord>();
    public long                         timestamp     = 0L;
}
