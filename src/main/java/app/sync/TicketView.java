package app.sync;

import app.location.api.Component;

/**
 * The session's request queue as ConsentManager, GroupManager and HistoryManager hold it (BatchSyncManager).
 */
public interface TicketView extends Component
{
}
