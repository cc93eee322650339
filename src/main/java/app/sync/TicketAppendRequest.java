package app.sync;

import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.RuleFilter;
import java.util.Enumeration;

/**
 * Posts payload data to tickets/append_data, narrowed to the ticket IDs in ids when that string is
 * non-empty.
 */
public class TicketAppendRequest extends BaseRequest
{
	/** Cached body text */
	public String cachedBody;
	
	/** Current session */
	public MapHost context;
	
	/** Ticket IDs */
	public String ids;
	
	/** Payload data */
	public RuleFilter payload;
	
	//Res
	/** Standard message */
	public ReplyParser2 state;
	
	//Cache
	/** Extra rules */
	public SynchronizedMap<String, RuleFilter> extras;
	
	//Const
	/**
	 * Inits with the request inputs.
	 */
	public TicketAppendRequest(MapHost context, String ids, RuleFilter payload) {
		//Init
		super();
		this.context = context;
		this.ids = ids;
		this.payload = payload;
		this.state = new ReplyParser2();
		// The parser is also installed as the base request's reply target, so both fields must
		// refer to the same object.
		this.request = this.state;
	}
	/**
	 * Inits with the request inputs.
	 */
	public TicketAppendRequest(MapHost context, String ids, RuleFilter payload, SynchronizedMap<String, RuleFilter> extras) {
		//Init
		super();
		this.context = context;
		this.ids = ids;
		this.payload = payload;
		this.extras = extras;
		this.state = new ReplyParser2();
		this.request = this.state;
	}
	
	//Getters
	/**
	 * @see app.sync.BaseRequest#appendTo(java.lang.StringBuilder)
	 */
	@Override
	public boolean appendTo(StringBuilder buf) {
		//Append
		buf.append("tickets/append_data");
		
		//Check
		boolean more = !StringUtils.isEmpty(this.ids);
		// A null or empty ids leaves the path without a query, and the method then returns false.
		if(more)
		{
			//Add
			buf.append("?ids=");
			buf.append(this.ids);
		}
		
		return more;
	}
	/**
	 * @see app.sync.BaseRequest#getMessage()
	 */
	@Override
	public String getMessage() {
		//Check
		if(!StringUtils.isEmpty(this.cachedBody))
			return this.cachedBody;
		
		//Write
		this.cachedBody = TimeFormat.serialize(this.payload);
		// The body is serialized once and reused. The size hint is 128 per top-level member, e.g.
		// 5 members give 640. An empty result is rebuilt on the next call.
		return this.cachedBody;
	}
	/**
	 * @see app.sync.BaseRequest#isReady()
	 */
	@Override
	public boolean isReady() {
		//Check
		if(this.state.title.equals("ok"))
		{
			//Trigger
			BatchSyncManager net = ((Session2)this.context).jobQueue;
			// An "ok" reply sets flag 1024 on the session's network queue. Any other title returns
			// false.
			net.addFlags(1024);
			return true;
		}
		
		return false;
	}
	
	//Commands
	/**
	 * @see app.sync.RouteRequest#compareRoute(app.sync.RouteRequest)
	 */
	@Override
	public int compareRoute(RouteRequest r) {
		//Check
		if(!(r instanceof TicketAppendRequest))
			return 0;
		
		//Compare
		TicketAppendRequest ta = (TicketAppendRequest)r;
		// Two requests match only when their ids are equal as strings and both carry extras.
		if(!StringUtils.equal(this.ids, ta.ids))
			return 0;
		if(this.extras == null || ta.extras == null)
			return 0;
		
		//Compare rules
		Enumeration<String> it = this.extras.keys();
		while(it.hasMoreElements())
		{
			//Check
			String key = it.nextElement();
			if(!ta.extras.containsKey(key))
				return 0;
		}
		
		// Keys are checked one way only, so the other request may hold extra keys and still score
		// 3.
		return 3;
	}
	/**
	 * @see app.sync.BaseRequest#cancel()
	 */
	@Override
	public void cancel() {
		//Cancel fields
		this.state = new ReplyParser2();
		// A fresh parser lets a retried request start from an empty reply state.
		this.request = this.state;
	}
	
	//Properties
	/**
	 * @see app.sync.BaseRequest#getStatus
	 */
	@Override
	public int getStatus() {
		return 2;
	}
}
