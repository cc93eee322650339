/*
 * Holds one shared timed ticket: its id, its times, a message, a destination, invite records, ETA
 * and route, an owner, a travel mode and a per-pid item cache. Its state comes from comparing
 * server time with endTime and lastEventTime. It then schedules expire and completion timers on
 * the attached session's main handler and queues sync jobs through the session's dispatcher.
 * attachTo must run before most work: while no session is attached, methods only store fields or
 * return early, and clock and dispatcher are set only for non-local tickets. Changes are announced
 * on the ticket's own EventBus and on the session, and readFrom and writeTo map the fields to a
 * JSON memo.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.ItemCollection;
import app.location.api.RuleFilter;
import app.location.api.Session;
import app.location.api.Handler2;
import app.core.Assignment;

import app.core.Event;
import app.core.EventSource;
import app.core.Invite;
import app.core.ItemVersion;

import java.util.Enumeration;
import java.util.Vector;

public class Ticket implements ExpiringRecord
{
	// instance variables
	public  String            reference;
	public  RuleFilter 		  extras;

	/**
	 * ticketId gates every server send: startTicket, addRecord, requestUpdate and sendEtaUpdate
	 * only queue work when it is non-empty. readFrom replaces it with the normalized code when one
	 * is present.
	 */
	public  String ticketId,
				   tag,
				   key,
				   label;

	public  String 	code,
				   	name;

	/**
	 * When a session is attached, the owner's icon request is pointed at the session's image
	 * cache, both by attachTo and by setOwner.
	 */
	public  IconItem 	owner;

	/**
	 * valid must be true for isActive, addRecord and sendEtaUpdate; mergeFrom copies it from the
	 * update.
	 */
	public  boolean           valid,
							  completed;

	/**
	 * Holds one state value: 1 when new, then 16, 32 or 64 from updateStateAt, with 128 and above
	 * reachable only through setState. Masks test it: 0x12 (2 or 16) marks an active ticket, and
	 * blockedStates marks states that refuse startTicket.
	 */
	public  int               state;

	public  String            message;
	public  ItemVersion    destination;

	/**
	 * getDuration prefers endTime - startTime when both are non-zero, and falls back to the stored
	 * duration otherwise.
	 */
	public  long              startTime,
							  endTime,
							  duration;

	/**
	 * Every element is cast to ShareTarget, whose host follows this ticket's session.
	 */
	public  SortableVector<Invite> 	   	  records;
	public  UserSession 	      route;
	/**
	 * etaTime is the time left as measured at etaTimestamp; getTimeLeft subtracts the server time
	 * that has passed since.
	 */
	public  long                    etaTime,
									etaTimestamp;

	/** A request's reply settings, as an invite's "reply" object gives them. */
	public  boolean noReply;
	public  String  scenario;

	/**
	 * Set by updateDeadline to whether server time was still before deadline; its flips are what
	 * updateDeadline reports.
	 */
	public  boolean pastDeadline;
	/**
	 * Latest record updateTime plus roundPeriod, worked out in updateDeadline.
	 */
	public  long    deadline;
	/**
	 * Milliseconds added to the latest record update to get the deadline; attachTo replaces the
	 * default with config "g.ptRtPrd" for non-local tickets.
	 */
	public  int     roundPeriod;

	public  Session       context;
	/**
	 * Two-level cache: pid, then entry name, then entry. mergeFrom replaces the whole map with the
	 * update's.
	 */
	public  SynchronizedMap<Long,SynchronizedMap<String,TicketEntry>> itemCache;

	public  TicketProtocol         dispatcher;
	public  TravelMode                  transitMode;

	/**
	 * lastEventTime can differ from endTime: setEventTime(x, false) moves only lastEventTime, and
	 * updateStateAt treats the gap between the two as state 32.
	 */
	public  long                        lastEventTime,
										cutoffBase;
	/**
	 * Local tickets skip state derivation from time and expire timers, and they refuse
	 * startTicket, addRecord and sendEtaUpdate.
	 */
	public  boolean                     local,
										dirty,
										stale;

	public  CardUpdateListener       listener;
	public  UserSession              locations;

	public  ServerClock                 clock;
	public  MapHost           session;
	/**
	 * References are kept so that cancelExpireTimer and cancelCompletionTimer can remove the
	 * posted runnables from the handler.
	 */
	public  Runnable                    expireTimer,
										completionTimer;

	// states that block startTicket
	public  int 						blockedStates;

	/**
	 * Holds both the listener list and the key/value store used by setProperty and getEntry.
	 */
	public  EventBus              		events;

	// inner classes
	public class CompletionTimer implements Runnable
	{
		public Ticket ticket;

		public CompletionTimer(Ticket ticket)
		{
			this.ticket = ticket;
		}

		@Override
		public void run()
		{
			Log2.log(1, "[Ticket.CompletionTimer.run]"+
										" Fired");

			// Completes only while the ticket is still attached; a detached ticket ignores a late
			// fire.
			if (ticket.session != null)
			{
				ticket.setCompleted();
				// setCompleted already clears the field, except when it returns early because the
				// ticket was already completed, so it is cleared here as well.
				ticket.completionTimer = null;
			}
		}
	}

	public class ExpireTimer implements Runnable
	{
		public Ticket ticket;

		public ExpireTimer(Ticket ticket)
		{
			this.ticket = ticket;
		}

		@Override
		public void run()
		{
			Log2.log(1,
					 "[Ticket.ExpireTimer.run] Fired");

			// Cleared before anything else, so a later cancel does nothing and setState can post a
			// fresh timer.
			ticket.expireTimer = null;

			if (ticket.session == null)
				return;

			long now = ((Session2) ticket.session).serverClock.serverTime();

			// An early fire is only logged; updateStateAt still recomputes the state, and setState
			// posts a new timer if the state stays active.
			if (now < ticket.endTime)
			{
				// our clock is still before the end time
				Log2.log(4,
						 "[Ticket.completeExpireTimer] Timer has fired prematurely");
			}

			ticket.updateStateAt(now);
		}
	}

	/**
	 * Posted by postRefresh. It checks the session again when it runs, because the ticket may have
	 * been detached or the session stopped in the meantime.
	 */
	public static class RefreshRunnable implements Runnable
	{
		public Ticket ticket;

		public RefreshRunnable(Ticket ticket)
		{
			this.ticket = ticket;
		}

		@Override
		public void run()
		{
			MapHost host = ticket.session;

			if ((host != null) && ((Session2) host).started)
			{
				if (ticket.listener != null)
					ticket.listener.onRefresh();
			}
		}
	}

	// methods
	public Ticket(boolean local)
	{
		valid     = true;
		stale     = true;
		// 1 matches none of the states that updateStateAt sets, and the ticket keeps it until a
		// time-based state is computed or a stored one is read.
		state     = 1;
		records   = new SortableVector<Invite>();
		startTime =
		endTime   =
		lastEventTime =
		duration  = 0;
		locations = new LocationList();
		etaTime     =
		etaTimestamp = 0;
		completed = false;
		cutoffBase= 0;
		itemCache = new SynchronizedMap<Long,SynchronizedMap<String,TicketEntry>>();
		// Two minutes in milliseconds; it is used until attachTo reads the configured value.
		roundPeriod = 120000;
		deadline = 0;
		pastDeadline = false;
		// 992 is 0x3E0, the bits 32, 64, 128, 256 and 512, so startTicket refuses a ticket whose
		// state is any of those.
		blockedStates = 992;

		events = new EventBus("Ticket");
		dirty = false;
		this.local = local;
	}

	public void attachTo(MapHost host, CardUpdateListener listener)
	{
		// The previous host is kept because its handler holds any posted timers, and they must be
		// removed there on detach.
		MapHost session0 = session;
		session        = host;
		this.listener  = listener;

		int count = records.size();

		// Records follow the ticket's host, including to null when it is detached.
		for (int i=0; i<count; i++)
		{
			ShareTarget rec = (ShareTarget) records.elementAt(i);
			rec.setHost(session);
		}

		if (null != session)
		{
			if (!local)
			{
				// Unless state has bit 2, the state is recomputed from server time as soon as the
				// ticket is attached.
				if ((state & 2) == 0)
					updateStateAt(((Session2) session).getServerTime());

				RuleFilter config = ((Session2) session).config.store;
				roundPeriod     = (int) ((JsonValue) config).getLong("g.ptRtPrd");

				Session2 session2 = (Session2) session;
				// clock and dispatcher are only set for non-local tickets; updateDeadline and the
				// send paths rely on them.
				clock = session2.serverClock;
				dispatcher = session2.getMessageDispatcher();
			}

			if (null != owner)
			{
				ImageRequest imgReq = (ImageRequest)owner.getIcon();
				imgReq.imageCache = ((Session2) session).getImageCache();
			}
		}
		else
		{
			// tear down old timers
			if (session0 != null)
			{
				cancelExpireTimer(session0);
				cancelCompletionTimer(session0);
			}

			dispatcher = null;
		}
	}

	@Override
	public boolean addListener(Event listener)
	{
		return events.addListener(listener);
	}

	@Override
	public boolean removeListener(Event listener)
	{
		return events.removeListener(listener);
	}

	@Override
	public void onEvent(EventSource source,
						 int           eventType,
						 int 		   form,
						 Object        arg)
	{
		// Dispatches to this ticket's own listeners, with the ticket as target.
		events.dispatch(this, source, eventType, form, arg);
	}

	@Override
	public void setProperty(long key, Object val)
	{
		events.values.put(key, val);
	}

	@Override
	public ItemCollection<Event> getListeners() { return events.listeners; }

	public Object getEntry(long key)
	{
		return events.values.get(key);
	}

	public Invite findById(String id)
	{
		// Empty ids never match, and records with an empty code are skipped, so only a non-empty
		// exact match is returned; when codes repeat, the first match wins.
		if (StringUtils.isEmpty(id))
			return null;

		for (int i=0, count=records.size(); i<count; i++)
		{
			Invite candidate = records.elementAt(i);
			String itemId = ((ShareTarget) candidate).code;

			if (!StringUtils.isEmpty(itemId) && id.equals(itemId))
				return candidate;
		}

		return null;
	}

	public void setContext(Session session)
	{
		this.context = session;
	}

	public RuleFilter getItemValue(long pid, String name)
	{
		TicketEntry item = getItem(pid, name);

		return (item == null) ? null :	((TicketEntry) item).value;
	}

	public TicketEntry getItem(long pid, String name)
	{
		// Returns null both when the pid has no map and when the name is missing.
		SynchronizedMap<String,TicketEntry> itemSet = itemCache.get(pid);

		if (itemSet == null)
			return null;

		else
			return itemSet.get(name);
	}

	public void putItem(TicketEntry item)
	{
		Long pid = ((TicketEntry) item).pid;
		SynchronizedMap<String,TicketEntry> itemSet = itemCache.get(pid);

		// The inner map is created on the first entry for a pid; a later entry with the same name
		// replaces the earlier one.
		if (itemSet == null)
		{
			itemSet = new SynchronizedMap<String,TicketEntry>();
			itemCache.put(pid, itemSet);
		}

		itemSet.put(((TicketEntry) item).name, item);
	}

	public boolean updateStateAt(long time)
	{
		// An endTime of 0 means no time is known yet, so the state is left alone and false is
		// returned.
		if (0 == endTime)
			return false;

		long earlier,
			 later;

		// Example with endTime 1000 and lastEventTime 1500: time 900 gives 16, time 1200 gives 32
		// and time 1600 gives 64. The result is setState's, so it is false both when nothing
		// changed and when the transition is refused.
		if (lastEventTime != endTime)
		{
			if (lastEventTime < endTime)
			{
				earlier = lastEventTime;
				later   = endTime;
			}
			else
			{
				earlier = endTime;
				later   = lastEventTime;
			}

			if (time < earlier)
				return setState(16);

			else if (time > later)
				return setState(64);

			else
				return setState(32);
		}
		else
		{
			// When the two times are equal there is no middle window; the end time itself still
			// counts as 16.
			if (time <= endTime)
				return setState(16);

			else
				return setState(64);
		}
	}

	public boolean startTicket(long duration, String message, ItemVersion destination)
	{
		if ((local) || ((blockedStates & state) != 0))
			return false;

		int flags = 0;

		// -1 leaves the duration unchanged, any other negative value rejects the call, and 0 or
		// more sets flag 16.
		if (-1 != duration)
		{
			if (duration < 0)
				return false;

			flags = 16;
			this.duration  = duration;
		}

		if (!StringUtils.isEmpty(message))
		{
			flags |= 0x20;
			this.message = message;
		}

		if (null != destination)
		{
			flags |= 0x40;
			this.destination = destination;
		}

		// Without a session the new values are only stored; nothing is clipped, scheduled or sent,
		// and true is still returned.
		if (session == null)
			return true;

		if (-1 != duration)
		{
			if (0 == duration)
				((DiagnosticsReporter) ((Session2) session).diagnostics).addEventWithState(this, "ticket", "state", "truncated");

			// clip trip duration to the maximum
			RuleFilter config = ((Session2) session).config.store;
			// Example: a request of 7200000 ms with "g.mxTktLen" set to 3600000 is stored as
			// 3600000.
			this.duration  = Math.min(this.duration,
										 ((JsonValue) config).getLong("g.mxTktLen"));

			// Only lastEventTime moves (set is false), so endTime stays as it was and
			// updateStateAt sees the gap between the two times.
			setEventTime(((Session2) session).getServerTime() + this.duration,
						 false);
		}

		Session2 session2 = (Session2) session;
		// 0x300 is the ETA bit 0x100 plus the route bit 0x200, the same bits sendEtaUpdate uses,
		// because the ETA and route are cleared here.
		if (destination != null && session2.heartbeatMode == 2)
		{
			flags |= 0x300;
			etaTime      = 0;
			etaTimestamp = 0;
			route        = null;
		}

		if (!StringUtils.isEmpty(ticketId))
		{
			// The parameter, not the clipped field, chooses the job: 0 queues an ExpireTicketJob,
			// a positive value queues a TicketUpdate, and -1 queues neither. The location update
			// is sent in every case.
			if (0 == duration)
				((BatchSyncManager) dispatcher.queue).enqueue(new ExpireTicketJob(dispatcher.context, this), false, true);

			else if (-1 != duration)
				((BatchSyncManager) dispatcher.queue).enqueue(new TicketUpdate(dispatcher.context, this), false, true);

			// send location update
			dispatcher.sendLocationUpdate(this, message, destination);
		}

		if (flags != 0)
		{
			onEvent(session, 4, flags, this);
			session.onEvent(session, 1, 131072, this);
		}

		return true;
	}

	public void appendRecord(Invite record)
	{
		// Unlike addRecord, no checks or duplicate rules are applied and nothing is sent.
		ShareTarget shareTarget = (ShareTarget)record;
		shareTarget.setHost(session);
		records.addElement(record);
	}

	public boolean addRecord(Invite record)
	{
		// Expired tickets (state 64) and local or invalid tickets take no new records.
		if ((local)  || !valid || (64 == state) || (record == null))
			return false;

		boolean       accept = false;

		if (!records.contains(record))
		{
			ShareTarget shareTarget = (ShareTarget)record;

			// A record already bound to a host is refused, as is one already in the list.
			if (shareTarget.host == null)
			{
				int type = shareTarget.type;

				switch (type)
				{
					// these records you only want once
					case 4:
					case 5:
					case 9:
					case 10:
						accept = (null == findByType(type));
						break;

					case 6:
						accept = true;
						break;

					// only one record of type 8 or 11
					case 8:
					case 11:
						accept = (null == findByType(11)) &&
								 (null == findByType(8)) &&
								 ((8 != type) || !StringUtils.isEmpty(shareTarget.address)) &&
								 ((11 != type) || !StringUtils.isEmpty(shareTarget.subtype))
							;
						break;

					default:
						// Any other type needs a non-empty address that no current record uses;
						// with an empty address, accept stays false.
						String address = shareTarget.address;

						if (!StringUtils.isEmpty(address))
						{
							Invite emailRec   = null;
							if (!StringUtils.isEmpty(address))
							{
								for (int i=0, count=records.size(); i<count; i++)
								{
									Invite candidate = records.elementAt(i);
									String itemId = ((ShareTarget) candidate).address;

									if (!StringUtils.isEmpty(itemId) && address.equals(itemId))
									{
										emailRec = candidate;
										break;
									}
								}
							}

							accept = (emailRec == null);
						}
				}
			}
		}

		if (!accept)
			return false;

		((ShareTarget) record).setHost(session);
		records.addElement(record);

		if (session == null)
			return true;

		((ShareTarget) record).setHost(session);

		// A reply is sent for the new record only once the ticket has an id.
		if (!StringUtils.isEmpty(ticketId))
			dispatcher.sendReply(this, (InviteContext) record);

		return true;
	}

	public boolean requestUpdate()
	{
		// Nothing is fetched while the state is 32.
		if ((!local) && (session != null) && (!StringUtils.isEmpty(ticketId)) && (32 != state))
		{
			dispatcher.queue.enqueue(new TicketFetch(dispatcher.context, this, true), false, true);
			return true;
		}

		return false;
	}

	public boolean start()
	{
		// A zero duration sets lastEventTime to the current server time and, for a ticket with an
		// id, queues an expire job.
		return startTicket(0, null, null);
	}

	public long getDuration()
	{
		// Example: startTime 1000 and endTime 4000 give 3000, whatever duration holds.
		if ((0 != startTime) && (0 != endTime))
			return (endTime - startTime);

		else
			return duration;
	}

	public void setDuration(long duration)
	{
		if (-1 == duration)
			return;

		// -1 means "no value" and is ignored; other negative values clamp to 0.
		this.duration = (duration < 0) ? 0 : duration;
	}

	public long getTimeLeft()
	{
		if ((null != session) && (0 != etaTime))
			return (etaTime - (((Session2) session).getServerTime() - etaTimestamp));

		else
			return etaTime;
	}

	public void sendEtaUpdate(int client, long eta, long timeLeft, int tc, UserSession route)
	{
		if ((local) || !valid || (64 == state))
			return;

		int    flags = 256;
		// client 0 clears the ETA, and a positive client with positive timeLeft stores it.
		// Anything else leaves the ETA alone and drops the 0x100 bit.
		if (client == 0)
		{
			etaTime      = 0;
			etaTimestamp = 0;
		}
		else if ((client > 0) && (timeLeft > 0))
		{
			etaTime      = timeLeft;
			etaTimestamp = eta;
		}
		else
			flags = 0;

		// tc follows the same pattern for the route under bit 0x200, which can be set even when
		// the ETA part was skipped.
		if (0 == tc)
		{
			this.route  = null;
			flags |= 0x200;
		}
		else if ((tc > 0) && (null != route))
		{
			this.route  = route;
			flags |= 0x200;
		}

		if ((null == session) || (0 == flags))
			return;

		postEvent(this, flags);

		// Without an id, the change is only announced locally.
		if (StringUtils.isEmpty(ticketId))
			return;

		// build the eta and route items and queue them for sending
		TicketProtocol protocol = dispatcher;
		long now = protocol.clock.serverTime();
		JsonValue items = new JsonValue(1);
		SynchronizedMap<String,RuleFilter> itemsByName = new SynchronizedMap<String,RuleFilter>();
		RuleFilter etaItem;
		// onlyCleared stays true when only clearing packets were built, and it is passed as the
		// third enqueue argument.
		boolean onlyCleared;

		if (client == 0)
		{
			onlyCleared = true;
			// A clear is sent as an "eta" packet with time 0 and an empty value.
			etaItem = protocol.buildPacket(now, 0L, "eta", new JsonValue());
			Vector list = items.elements;
			if (list != null)
				list.addElement(etaItem);
		}
		else
		{
			onlyCleared = true;
			if ((client > 0) && (etaTime > 0))
			{
				etaItem = protocol.buildEta(now, etaTimestamp, etaTime);
				items.addElement(etaItem);
				onlyCleared = false;
			}
			else
				etaItem = null;
		}

		if (etaItem != null)
			itemsByName.put("eta", etaItem);

		RuleFilter routeItem;
		if (tc == 0)
		{
			// The route is cleared the same way, with an empty "route" packet.
			routeItem = protocol.buildPacket(now, 0L, "route", new JsonValue());
			Vector list = items.elements;
			if (list != null)
				list.addElement(routeItem);
		}
		else if ((tc > 0) && (this.route != null))
		{
			routeItem = protocol.buildRoute(now, this.route);
			items.addElement(routeItem);
			onlyCleared = false;
		}
		else
			routeItem = null;

		if (routeItem != null)
			itemsByName.put("route", routeItem);

		// Nothing is queued if neither part produced an item.
		if (items.size() > 0)
			protocol.queue.enqueue(new TicketAppendRequest(protocol.context, ticketId, items, itemsByName), false, onlyCleared);
	}

	public boolean isActive()
	{
		// 0x12 is bits 2 and 16, so the waiting state 16 counts as active, while 32 and 64 do not.
		return ((state & 0x12) != 0) && valid;
	}

	/**
	 * Follows the session going to the foreground or background: the expire and completion timers
	 * are only posted while the session is active, so they are posted again on activation and
	 * taken off the handler on deactivation (the state is brought up to date by the next fire or
	 * updateStateAt).
	 */
	public void setActive(boolean active)
	{
		if (session == null)
			return;

		if (!active)
		{
			cancelExpireTimer(session);
			cancelCompletionTimer(session);
			return;
		}

		long now = ((Session2) session).getServerTime();

		if (!local && ((state & 0x12) != 0))
			scheduleExpireTimer(now);

		// Passing false re-posts a pending completion timer without sending the "completed" event
		// again.
		initiateCompletion(false, now);
	}

	public void setCompleted(boolean completed)
	{
		// false only cancels the timer; it never resets the completed flag.
		if (!completed)
		{
			cancelCompletionTimer(session);
			return;
		}

		// A session must be attached on this path, because its server time is read.
		long now = ((Session2) session).getServerTime();

		if (!local)
			updateStateAt(now);

		initiateCompletion(false, now);
	}

	/**
	 * Schedules completion 120000 ms after endTime. Example: endTime E with now = E + 60000 posts
	 * a timer in 60000 ms, while now = E + 180000 gives a negative delay and completes at once.
	 */
	public final void initiateCompletion(boolean sendEvent, long now)
	{
		// already scheduled
		if (completionTimer != null)
			return;

		// only sent, expired tickets that are not yet completed
		if ((ticketId == null) ||
			(64 != state) ||
			(completed))
		{
			return;
		}

		long millis = (endTime + 120000) - now;

		if (millis > 0)
		{
			if (sendEvent && (!local) && (valid))
			{
				HistoryManager manager = ((Session2) session).getHistoryManager();

				// While locations are still uploading, the id is parked in pendingIds. Without any
				// recorded location only a log line is written; otherwise the "completed" event is
				// queued.
				if (((BatchSyncManager) manager.handler).task != null)
				{
					manager.pendingIds.addElement(ticketId);
					Log2.log(1, "[HistoryManager.completeTicket] Still uploading locations...");
				}
				else if (((LocationList) locations).size() == 0)
					Log2.log(1, "[HistoryManager.completeTicket] Waiting for location before completing ticket");

				else
				{
					manager.ticketBuilder.sendCompleted(this);
					Log2.log(1, "[HistoryManager.completeTicket] \"completed\" event was queued up");
				}

				Log2.log(1, "[Ticket.initiateCompletion]"+
							    		" Completion initiated");
			}

			// The timer is only posted while the session is active; setActive(true) calls this
			// again later.
			if (((Session2) session).active)
			{
				completionTimer = new CompletionTimer(this);
				((Session2) session).mainHandler.handler.postDelayed(completionTimer, millis);
				Log2.log(1, "[Ticket.initiateCompletion]"+
						                " Timer scheduled");
			}
		}
		else // set "completed" flag - no timer
			setCompleted();
	}

	public boolean shouldComplete()
	{
		// Uses the same 120000 ms grace as initiateCompletion, falling back to the device clock
		// when detached.
		return (completed ||
				((64 == state) &&
				 ((endTime + 120000) < ((session != null) ?
											((Session2) session).getServerTime() : System.currentTimeMillis()))));
	}

	public void setCompleted()
	{
		// The flag is set even when detached, but the timer cancel and the 67108864 event only
		// happen while attached.
		if (completed)
			return;

		completed = true;

		if (session == null)
			return;

		cancelCompletionTimer(session);
		postEvent(this, 67108864);

		if (local)
			((UserManager) ((Session2) session).getUserManager()).syncIfAttached();

		Log2.log(1, "[Ticket.setCompleted] Ticket completed: " +
									 ((ticketId == null) ? "" : ticketId));
	}

	public boolean isDisabled()
	{
		return !valid;
	}

	public boolean isVisible()
	{
		RuleFilter value = getItemValue(0, "visibility");

		// The stored entry is cloned before its "location" member is read.
		if (value != null) value = ((JsonValue) value).clone();

		// A ticket with no visibility entry under pid 0 counts as visible.
		if (value == null) return true;

		return StringUtils.equal(((JsonValue) value).getString("location"), "visible");
	}

	public boolean isWithinDeadline()
	{
		// Without a clock the reference time is 0, so any positive deadline counts as not yet
		// reached.
		long referenceTime = (clock != null) ? clock.serverTime() : 0;

		return (referenceTime < deadline);
	}

	public boolean updateDeadline()
	{
		long maximum = 0;

		// Example: records updated at 5000 and 9000 with roundPeriod 120000 give a deadline of
		// 129000; with no records the deadline is roundPeriod alone.
		for (int i=0, count=records.size(); i<count; i++)
		{
			ShareTarget shareTarget = (ShareTarget) records.elementAt(i);
			long updateTime = shareTarget.updateTime;

			if (updateTime > maximum)
				maximum = updateTime;
		}

		deadline      = maximum + roundPeriod;
		// Needs clock to be set; it returns true only when the before-deadline result differs from
		// the stored one.
		boolean deadlineChanged = (pastDeadline != (pastDeadline = (clock.serverTime() < deadline)));
		return deadlineChanged;
	}

	public Assignment getActiveSource()
	{
		if (session == null)
			return null;

		else if (listener == ((Session2) session).getHistoryManager())
			return ((UserManager) ((Session2) session).getUserManager()).localUser;

		else // use the listener itself
			return (Assignment) listener;
	}

	public void setOwner(IconItem param)
	{
		owner = param;

		if ((session == null) || (owner == null))
			return;

		ImageRequest imgReq = (ImageRequest)owner.getIcon();
		imgReq.imageCache = ((Session2) session).getImageCache();
	}

	public void setStale(boolean stale)
	{
		this.stale = stale;
	}

	public boolean setState(int newState)
	{
		// Example: from 32 only values with bit 64 or 128 (mask 0xc0) are allowed, so setState(16)
		// after state 32 returns false and changes nothing.
		boolean stateChanged = (state != newState);

		// leaving states 32, 64 and 128 is limited to certain target states
		switch (state)
		{
			case 32:
				if ((newState & 0xc0) == 0)
					return false;
				break;

			case 64:
				if ((newState & 0x80) == 0)
					return false;
				break;

			case 128:
				if ((newState & 0x100) == 0)
					return false;
				break;
		}

		state = newState;

		// Side effects run only when attached and the value actually changed.
		if ((session != null) && stateChanged)
		{
			Log2.log(1, "[Ticket.setState] New state: " +
										String.valueOf(state));

			long now = ((Session2) session).getServerTime();

			switch (state)
			{
				case 64:
					postRefresh();
					if (!local)
					{
						// On expiry, pending jobs are flushed unless the queue is empty or the
						// network is marked failing.
						BatchSyncManager queue = ((Session2) session).jobQueue;
						if (!queue.queue.isEmpty() && !((Session2)session).networkStatus.isFailing())
 							queue.flush();
					}
					postEvent(this, 2);
					// Passing true lets completion send the "completed" event as well as post its
					// timer.
					initiateCompletion(true, now);

					if (local)
						((UserManager) ((Session2) session).getUserManager()).syncIfAttached();

					Log2.log(1, "[Ticket.setState] Ticket expired: " +
												 ((ticketId == null) ? "" : ticketId));
					break;


				case 32:
					postRefresh();
					break;
			}

			if (!local)
			{
				// The expire timer is kept only for states with bit 2 or 16 and cancelled for all
				// others.
				if ((newState & 0x12) != 0)
					scheduleExpireTimer(now);

				else
					cancelExpireTimer(session);
			}
		}

		return stateChanged;
	}

	public final void postRefresh()
	{
		MapHost host = session;
		((Session2) host).mainHandler.handler.post(new RefreshRunnable(this));
	}

	public Invite findByType(int type)
	{
		for (int i=0, count=records.size(); i<count; i++)
		{
			Invite record = records.elementAt(i);
			if (((ShareTarget) record).type == type)
				return record;
		}

		return null;
	}

	public void removeRecord(Invite target, boolean notify)
	{
		((ShareTarget) target).setHost((MapHost) null);
		// The host is cleared before removal, so the record no longer follows this ticket.
		records.removeElement(target);

		if (listener != null)
			listener.onInviteRemoved(this, target);

		// The 16384 event is sent only when the deadline result flipped and a session is attached.
		if (notify && updateDeadline())
		{
			if (session != null)
				onEvent(session, 4, 16384, this);
		}

	}

	public void setStartTime(long myStartTime)
	{
		startTime = myStartTime;

		// duration is recomputed only when an end time is known.
		if (0 != endTime)
			duration = (endTime - startTime);
	}

	public void setEventTime(long myEndTime, boolean set)
	{
		// endDiff is taken before the field changes, so the rescheduling below reacts only to a
		// real move of the time.
		boolean endDiff = (lastEventTime != myEndTime);
		lastEventTime = myEndTime;

		// set also moves endTime and, when a start time is known, the duration.
		if (set)
		{
			endTime = lastEventTime;

			if (0 != startTime)
				duration = (endTime - startTime);
		}

		if (session == null)
			return;

		if ((listener != null) && set)
			listener.onRefresh();

		if (!local)
		{
			long now = ((Session2) session).getServerTime();
			boolean discontinuity = updateStateAt(now);

			// When updateStateAt already changed the state, setState took care of the timer, so
			// the timer is only re-posted here when the time moved without a state change and the
			// state has bit 2, 16 or 32.
			if (endDiff && !discontinuity && ((state & 0x32) != 0))
				scheduleExpireTimer(now);
		}
	}

	public final void scheduleExpireTimer(long now)
	{
		if (expireTimer != null)
			((Session2) session).mainHandler.handler.removeCallbacks(expireTimer);

		// The new timer is stored even while the session is inactive, when it is not posted.
		expireTimer = new ExpireTimer(this); // cache reference for canceling later
		if (!((Session2) session).active)
			return;

		// fire at the earlier of the end and last event times still ahead, plus a quarter of a second
		long delay = ((endTime < now) ? ((lastEventTime < now) ? now + 50 : lastEventTime) : ((lastEventTime < now) ? endTime : Math.min(endTime, lastEventTime)))
					 - now + 250;
		((Session2) session).mainHandler.handler.postDelayed(expireTimer, delay);
		Log2.log(1, "[Ticket.startExpireTimer] Scheduling timer:"+Long.toString(delay));
	}

	/**
	 * The host is passed in because attachTo cancels on the previous host after the session field
	 * has been replaced.
	 */
	public final void cancelExpireTimer(MapHost session0)
	{
		if (expireTimer != null)
		{
			Log2.log(1, "[Ticket.cancelExpireTimer]"+
										" Cancelled");
			((Session2) session0).mainHandler.handler.removeCallbacks(expireTimer);
			expireTimer = null;
		}
	}

	public final void cancelCompletionTimer(MapHost session0)
	{
		if (completionTimer != null)
		{
			Log2.log(1, "[Ticket.cancelCompletionTimer]"+
									        " Cancelled");
			((Session2) session0).mainHandler.handler.removeCallbacks(completionTimer);
			completionTimer = null;
		}
	}

	@Override
	public void readFrom(RuleFilter memo)
	{
		ticketId = ((JsonValue) memo).getString("id");
		String xCode = ((JsonValue) memo).getString("code");

		// A non-empty code wins over "id": it is normalized and stored as both code and ticketId.
		if (!StringUtils.isEmpty(xCode))
			ticketId = code = IdParser.normalize(xCode);

		reference = ((JsonValue) memo).getString("ref");
		stale     = ((JsonValue) memo).getBoolean("stal");
		completed = ((JsonValue) memo).getBoolean("cmpl");

		long startTime0 = ((JsonValue) memo).getLong("sts"),
				    endTime0   = ((JsonValue) memo).getLong("ets"),
					duration0  = ((JsonValue) memo).getLong("dur");

		int   newState   = (int) ((JsonValue) memo).getLong("st");

		// startTime is set first so that setEventTime can derive the duration from it. The stored
		// "st" value then overwrites any state that setEventTime computed.
		setStartTime(startTime0);
		setEventTime(endTime0, true);

		long lastEventTime0 = ((JsonValue) memo).getLong("lets");

		// A non-zero "lets" replaces the lastEventTime that setEventTime just copied from "ets".
		if (0 != lastEventTime0)
			lastEventTime = lastEventTime0;

		// The stored duration replaces the derived one, except for -1, which setDuration ignores.
		setDuration(duration0);

		// A missing or zero state becomes the initial 1.
		state = (newState == 0) ? 1 : newState;
		name = ((JsonValue) memo).getString("name");

		// message
		message  = ((JsonValue) memo).getString("msg");

		// destination
		RuleFilter subMemo = ((JsonValue) memo).getElement("dst");

		if (subMemo != null)
		{
			LocationPoint2 dest = new LocationPoint2();
			dest.readFrom(subMemo);
			destination = dest;
		}

		// records
		subMemo = ((JsonValue) memo).getElement("recs");

		if (subMemo != null)
		{
			JsonValue array = (JsonValue) subMemo;

			for (int i=0, count=array.size(); i<count; i++)
			{
				subMemo = array.getElement(i);
				ShareTarget rec = new ShareTarget();
				rec.readFrom(subMemo);
				// Restored records take the current session, which is null if the ticket is not
				// attached yet.
				rec.setHost(session);
				records.addElement(rec);

			}
		}

		etaTime = ((JsonValue) memo).getLong("eta");
		etaTimestamp = ((JsonValue) memo).getLong("etaTs");
		subMemo = ((JsonValue) memo).getElement("route");

		if (subMemo != null)
		{
			LocationList locs = new LocationList();
			locs.readFrom(subMemo);
			route = locs;
		}

		subMemo = ((JsonValue) memo).getElement("owner");

		if (subMemo != null)
		{
			owner = new IconItem();
			owner.readFrom(subMemo);
		}

		subMemo = ((JsonValue) memo).getElement("trMd");

		if (subMemo != null)
		{
			transitMode = new TravelMode();
			transitMode.readFrom(subMemo);
		}
	}

	@Override
	public void writeTo(RuleFilter memo, int flags)
	{
		JsonValue json = (JsonValue) memo;

		// Nothing is written unless the memo has a members map; empty strings and null sub-objects
		// are left out, and the keys match those readFrom expects.
		if (!StringUtils.isEmpty(ticketId) && (json.members != null))
			json.putString("id", ticketId);

		if (!StringUtils.isEmpty(code) && (json.members != null))
			json.putString("code", code);

		if (!StringUtils.isEmpty(reference) && (json.members != null))
			json.putString("ref", reference);

		if (!StringUtils.isEmpty(name) && (json.members != null))
			json.putString("name", name);

		if (json.members != null)
			json.putBoolean("stal", stale);
		if (json.members != null)
			json.putLong("sts", startTime);
		if (json.members != null)
			json.putLong("ets", endTime);
		if (json.members != null)
			json.putLong("dur", duration);
		if (json.members != null)
			json.putLong("st", (long) state);
		if (json.members != null)
			json.putBoolean("cmpl", completed);
		if (json.members != null)
			json.putLong("lets", lastEventTime);

		if (!StringUtils.isEmpty(message) && (json.members != null))
			json.putString("msg", message);

		if (destination != null)
		{
			JsonValue subMemo = new JsonValue(2);
			((Handler2) destination).writeTo(subMemo,
										 flags);
			if (json.members != null)
				json.members.put("dst", subMemo);
		}

		// array of records
		int count = this.records.size();

		if (count > 0)
		{
			JsonValue array = new JsonValue(1);

			for (int i=0; i<count; i++)
			{
				JsonValue subMemo = new JsonValue(2);
				((InviteContext) records.elementAt(i)).writeTo(subMemo, flags);
				Vector list = array.elements;
				if (list != null)
					list.addElement(subMemo);
			}

			if (json.members != null)
				json.members.put("recs", array);
		}

		if (json.members != null)
			json.putLong("eta", etaTime);
		if (json.members != null)
			json.putLong("etaTs", etaTimestamp);

		// put in route
		if (route != null)
		{
			JsonValue subMemo = new JsonValue(2);
			route.writeTo(subMemo, flags);
			if (json.members != null)
				json.members.put("route", subMemo);
		}

		// put in owner...
		if (owner != null)
		{
			JsonValue subMemo = new JsonValue(2);
			owner.writeTo(subMemo, flags);
			if (json.members != null)
				json.members.put("owner", subMemo);
		}

		// put in mode...
		if (transitMode != null)
		{
			JsonValue subMemo = new JsonValue(2);
			transitMode.writeTo(subMemo, flags);
			if (json.members != null)
				json.members.put("trMd", subMemo);
		}
	}

	@Override
	public app.core.Ticket clone()
	{
		// Only duration, message, destination and records are carried over; ids, times, state and
		// owner stay at their defaults.
		Ticket clone = new Ticket(false);

		clone.duration = duration;

		// copy message
		clone.message = message;

		// copy destination
		if (destination != null)
			clone.destination = ((LocationPoint2) destination).clone();

		// copy records
		int count = records.size();

		for (int i=0; i<count; i++)
			clone.addRecord((((ShareTarget) records.elementAt(i)).clone()));

		return clone;
	}

	public final void postEvent(app.core.Ticket clone, int flags)
	{
		onEvent(session, 4, flags, clone);
		// A local ticket sends the session event 8192 without an argument; other tickets send
		// 131072 with the ticket.
		if (local)
			session.onEvent(session, 1, 8192, null);
		else
			session.onEvent(session, 1, 131072, clone);
	}

	public void mergeFrom(ExpiringRecord _update, MapHost host, boolean overlay, boolean override)
	{
		Ticket update = (Ticket) _update;
		int    flags = 0;

		// copy over the valid flag
		if (update.valid != valid)
		{
			valid  = update.valid;
			// 16777216 is 0x1000000, the same bit used below for an owner change.
			flags = 16777216;
		}

		// check if event time has changed
		if (update.endTime != endTime)
		{
			// setEventTime with set=true also re-derives the state from the new end time.
			setEventTime(update.endTime, true);
			flags |= 0x10;
		}

		// merge records by code
		if (overlay)
		{
			// Records are matched by code. Unmatched update records are added, matched ones copy
			// the update's values, and old records whose code is missing from the update are
			// removed; records with an empty code on this side are never removed.
			SynchronizedMap<String,Invite> oldRecs = new SynchronizedMap<String,Invite>();

			for (int i=0, count=records.size(); i<count; i++)
			{
				Invite     oldRec = records.elementAt(i);
				String itemId = ((ShareTarget) oldRec).code;

				if (!StringUtils.isEmpty(itemId))
					oldRecs.put(itemId, oldRec);
			}

			for (int i=0, count=update.records.size(); i<count; i++)
			{
				InviteContext newRecord = (InviteContext) update.records.elementAt(i);
				String itemId = ((ShareTarget) newRecord).code;

				if (StringUtils.isEmpty(itemId))
					continue;

				InviteContext oldRecord = (InviteContext) oldRecs.get(itemId);

				if (null == oldRecord)
				{
					((ShareTarget) newRecord).setHost(session);
					records.addElement(newRecord);
				}
				else
				{
					((ShareTarget) oldRecord).copyFrom(host, newRecord);
					oldRecs.remove(itemId);
				}
			}

			// remove records that are missing from the update
			Enumeration<String> keys   = oldRecs.keys();

			while (keys.hasMoreElements())
			{
				Invite rec = oldRecs.get(keys.nextElement());
				// Removed one by one without notify; a single updateDeadline and the 0x4000 flag
				// cover the whole overlay.
				removeRecord(rec, false);
			}

			updateDeadline();
			flags |= 0x4000;
		}

		// update the values in this ticket
		if (override)
		{
			// note any change to the message
			if (!StringUtils.equal(message, update.message))
			{
				message  = update.message;
				flags |= 0x20;
			}

			// check for destination change
			if (update.destination == null)
			{
				if (destination != null)
				{
					destination = update.destination;
					flags |= 0x40;
				}
			}
			else if (destination != null)
			{
				if (!update.destination.isSameAs(destination))
				{
					destination = update.destination;
					flags |= 0x40;
				}
			}
			else
			{
				destination = update.destination;
				flags |= 0x40;
			}

			//  update owner
			if (update.owner == null)
			{
				if (owner != null)
				{
					setOwner(update.owner);
					flags |= 0x1000000;
				}
			}
			else if (owner != null)
			{
				if (!update.owner.sameItem(owner))
				{
					setOwner(update.owner);
					flags |= 0x1000000;
				}
			}
			else
			{
				setOwner(update.owner);
				flags |= 0x1000000;
			}

			//  update travel mode
			if (update.transitMode == null)
			{
				if (transitMode != null)
				{
					transitMode = update.transitMode;
					flags |= 0x400;
				}
			}
			else if (transitMode != null)
			{
				if (!update.transitMode.accept(transitMode))
				{
					transitMode = update.transitMode;
					flags |= 0x400;
				}
			}
			else
			{
				transitMode = update.transitMode;
				flags |= 0x400;
			}

			if (update.isVisible() != isVisible())
				flags |= 8;

			// freshCompleted is true only for a false-to-true change. When this ticket is already
			// completed, setCompleted is still called but returns at once.
			boolean freshCompleted = !completed && update.completed;

			if (freshCompleted != completed)
			{
				setCompleted();
			}

			SortableVector<TicketEntry> newEntries = new SortableVector<TicketEntry>(),
						 events   	= new SortableVector<TicketEntry>();

			Enumeration<Long> tags = update.itemCache.keys();

			while (tags.hasMoreElements())
			{
				long pid = tags.nextElement().longValue();
				SynchronizedMap<String,TicketEntry> alt = update.itemCache.get(pid);

				if (alt == null)
					continue;

				Enumeration<String> keys = alt.keys();

				while (keys.hasMoreElements())
				{
					String key = keys.nextElement();
					// compare values
					TicketEntry item1 = (TicketEntry) alt.get(key),
								item0 = (TicketEntry) getItem(pid, key);

					// Entries equal to the current ones are skipped. Changed or new entries of
					// value type 64 are reported separately from the rest, and entries present
					// only here are not reported.
					if ((item0 != null) && item0.value.accept(item1.value))
						continue;

					else if (64 == ((JsonValue) item1.value).type)
						events.addElement(item1);

					else
						newEntries.addElement(item1);
				}
			}

			// take over the item cache
			itemCache = update.itemCache;

			if (newEntries.size() > 0)
			{
				ConnectionHandle event = new ConnectionHandle(this, newEntries);
				// 4194304 (0x400000) reports changed entries, and 8388608 (0x800000) reports those
				// of type 64.
				onEvent(session, 4, 4194304, event);
			}

			if (events.size() > 0)
			{
				ConnectionHandle eventListener = new ConnectionHandle(this, events);
				onEvent(session, 4, 8388608, eventListener);
			}
		}

		// show updates
		if (flags != 0)
		{
			// One combined notice carries every change flag gathered above.
			onEvent(session, 4, flags, this);
			session.onEvent(session, 1, 131072, this);
		}
	}
}
