package app.sync;

import app.device.SortableVector;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;

/**
 *  Parses a server reply into a ticket 
 *  and its invites.
 */
public class SettingsParser extends ResponseHolder
{
	//Members
	/** Aggregated output */
	public ExpiringRecord target;
	
	/** Time of the last updated invite */
	public long latestTime;
	
	/** Received invites */
	public SortableVector<InviteContext> invites;
	
	//Const
	/**
	 * Inits to the given parent parser.
	 */
	public SettingsParser(JsonSource callback)
	{
		//Init
		this.callback = callback;
		// target is always a Ticket, and the casts below rely on that.
		this.target = new Ticket(false);
		this.latestTime = 0L;
		this.invites = new SortableVector<InviteContext>();
	}
	
	//Event
	/**
	 * Handles a key and pushes nested parsers.
	 */
	@Override
	public boolean onKey(int ctx, String key)
	{
		this.message = key;
		// Only depth-1 keys are handled here. "properties" and "invites" are handed to child
		// parsers pushed at index 0.
		if(1 == ctx)
		{
			//Swap return context
			if(this.message.equals("properties"))
				((JsonParser)this.callback).pushContextAt(new CardUpdateHandler(this.callback, this.target), 0);
			else if(this.message.equals("invites"))
				((JsonParser)this.callback).pushContextAt(new ReplyParser(this.callback, this.invites), 0);
		}
		
		return true;
	}
	/**
	 * Handles the end of an object.
	 */
	@Override
	public boolean endObject(int ctx)
	{
		//Check
		if(1 == ctx)
		{
			//Collect invites
			int size = this.invites.size();
			for (int i = 0; i < size; i++)
			{
				//Get item
				InviteContext c = (InviteContext)this.invites.elementAt(i);
				// updateTime wins when newer, and timestamp is only tried otherwise, e.g. latest
				// 100, update 90, timestamp 120 gives 120.
				if(((ShareTarget)c).updateTime > this.latestTime)
					this.latestTime = ((ShareTarget)c).updateTime;
				else if(((ShareTarget)c).timestamp > this.latestTime)
					this.latestTime = ((ShareTarget)c).timestamp;
				// Each invite is applied, bound to the ticket's session and appended to records,
				// in list order.
				InvitesRequest2.syncViewers(null, c, c);
				
				Ticket ticket = (Ticket)this.target;
				((ShareTarget)c).setHost(ticket.session);
				ticket.records.addElement(c);
			}
			((JsonParser)this.callback).popContext();
		}
		return true;
	}
	/**
	 * Handles a value.
	 */
	@Override
	public boolean onValue(int ctx, JsonScanner val)
	{
		if(1 == ctx)
		{
			// "sibling" is stored inverted: true makes valid false.
			if(this.message.equals("id"))
				((Ticket)this.target).ticketId = val.readStringCopy(true);
			else if(this.message.equals("sibling"))
				((Ticket)this.target).valid = !val.booleanValue;
			else if(this.message.equals("start_time"))
				((Ticket)this.target).setStartTime(val.getLong());
			else if(this.message.equals("end_time"))
				((Ticket)this.target).setEventTime(val.getLong(), true);
		}
		
		return true;
	}
}
