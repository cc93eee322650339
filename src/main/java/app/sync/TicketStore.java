package app.sync;

import app.core.DataSource;
import app.sync.ExpiringRecord;
import app.core.Query;

/**
 * Named store that runs queries and puts tickets under a long id.
 */
public interface TicketStore extends DataSource
{
	String         getName();
	void           query(Query tix);
	void           put(ExpiringRecord tix, long id);
}
