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
    /** Tickets that end before this time (the list request's min_end_time) are not in the list. */
    public long                         cutoff        = 0L;
    /** The server's post rate period, when the reply gave one. */
    public long                         ptRtPeriod    = 0L;
}
