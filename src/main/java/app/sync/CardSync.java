/*
 * Keeps a card's cached events in step with the server and turns new events into updates of its
 * members, invites and objects. fetchEvents stores its flag in opened and queues a newest-events
 * request whose result SyncListener hands to handleEvents, which merges the events into the shared
 * CardListController. The controller's hasPendingRemoval and mustRefreshAgain flags let only one
 * fetch run at a time, deferring a second until handleEvents ends. With flag bit 4, handleEvents
 * gathers changed ids into an EventBatch, fetches them one by one when few or reloads parts
 * through a LoginRequest, and callbacks apply the results to the owning CardManager. The batch's
 * pending count delays declined-request handling in finishBatch until member fetches have
 * returned.
 */
package app.sync;

import java.util.Enumeration;
import java.util.Vector;

import app.location.api.Component;
import app.location.api.RuleFilter;
import app.core.Event;
import app.core.MessageSource;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;

public class CardSync extends ActivityUpdater
{
/**
 * Latest payload; refresh reads it with dataType to choose between a single member fetch and an
 * event fetch.
 */
public RuleFilter snapshot;
public String dataType;
/**
 * Flag bits saved by fetchEvents for handleEvents: 1 asks for the history window, 2 replaces the
 * cached events, 4 dispatches per-event changes.
 */
public int opened;
/**
 * Controller taken from the owner, whose flags guard fetches and whose cards vector is the event
 * cache.
 */
public CardListController model;

/**
 * owner is dereferenced here to share its model, so it must be non-null.
 */
public CardSync(MapHost session, CardManager owner)
	{
	this.host = session;
	((Session2)host).getCardManager();
	this.target = owner;
	this.model = target.model;
	}

/**
Fetches the newest events of the card.  While the payload is a
<code>member_state_updated</code> event, only the member named in its body
is fetched instead.
*/
public void refresh(int flag)
	{
	if (target == null) {return;}

	RuleFilter payload = this.snapshot;
	if (null != payload)
		{
		boolean handled = false;
		if (!StringUtils.isEmpty(this.dataType) &&
			this.dataType.equals("member_state_updated"))
			{
			RuleFilter b1 = ((JsonValue)payload).getElement("body");
			// handled is set before body and member_id are checked, so a member_state_updated
			// payload lacking them fetches nothing and does not fall back to fetchEvents.
			handled = true;
			if (null != b1)
				{
				String s1 = ((JsonValue)b1).getString("member_id");
				if (!StringUtils.isEmpty(s1))
					{
					BatchSyncManager q1 = ((Session2)host).jobQueue;
					// The null batch means this fetch is not counted; finishBatch returns at once
					// for it.
					MemberRequest rq = new MemberRequest
					(new MemberCallback(this, s1, null),
					target.tag, s1);
					q1.enqueue(rq, true, true);
					}
				}
			}
		if (handled) {return;}
		}

	this.fetchEvents(flag);
	}

public final void fetchEvents(int flag)
	{
	CardListController m0 = this.model;
	// hasPendingRemoval marks a fetch in flight; a second call only sets mustRefreshAgain, and
	// handleEvents replays it as fetchEvents(4) when done.
	if (((CardListController)m0).hasPendingRemoval)
		{
		//stop as we are already working on events
		((CardListController)m0).mustRefreshAgain = true;
		return;
		}

	this.opened = flag;
	((CardListController)m0).hasPendingRemoval = true;

	StringUtils.checkKey("newest");
	int j1 = this.opened & 1;
	long unset = -1L;
	long limit;
	long since;
	// Bit 1 asks for recent history: with a synced clock, a server time of 1,000,000 and a
	// lookback of 60,000 give since 940,000 with limit 128; unsynced, since stays -1.
	if (j1 != 0)
		{
		Session2 session = (Session2)host;
		since = session.serverClock.synced
			? session.getServerTime() - ((Session2)host).historyLookback
			: unset;
		limit = 128L;
		}
	else
		{
		// Otherwise the fetch continues from the lastSync of the newest cached event with no
		// limit, or sends -1 for both when the cache is empty.
		MessageSource event = this.model.pendingCard;
		if (null != event)
			{
			since = ((TicketData)event).lastSync;
			limit = -1L;
			}
		else
			{
			since = -1L;
			limit = -1L;
			}
		}
	BatchSyncManager q2 = ((Session2)host).jobQueue;
	// Results arrive through SyncListener, which hands them to handleEvents.
	SyncListener i3 = new SyncListener(this);
	ActivityUrl rq = new ActivityUrl
	(i3, target, since, -1L, null, null, limit, "newest");
	q2.enqueue(rq, true, true);
	}

public final void handleEvents(RuleFilter arr)
	{
	SortableVector<MessageSource> mem = new SortableVector<MessageSource>();
	ModelUpdater.parseMembers(mem, arr);

	//are we replacing all events?
	if (0 != (this.opened & 2))
		{
		CardListController c0 = (CardListController)this.model;
		c0.cards.removeAllElements();
		c0.pendingCard = null;
		}

	//update local cache with new versions of events
	this.model.addCards(mem);

	//remember the newest event
	CardListController c1 = (CardListController)this.model;
	// The last cached element after the merge becomes pendingCard, whose lastSync starts the next
	// incremental fetch; an empty cache leaves null.
	int size = c1.cards.size();
	MessageSource last;
	if (size == 0) {last = null;}
	else
		{
		Vector list = c1.cards;
		size--;
		last = (MessageSource)list.elementAt(size);
		}
	c1.pendingCard = last;

	//are we sending events out?
	if (0 != (this.opened & 4))
		{
		CardManager manager = target;
		EventBatch e1 = new EventBatch();
		// Events are walked from the last parsed to the first; the batch maps are keyed by id, so
		// several events for one id yield one fetch, and a removal drops any entry already
		// collected for that id.
		int j2 = mem.size() - 1;
		while (j2 >= 0)
			{
			MessageSource ev = mem.elementAt(j2);
			TicketData mem2 = (TicketData)ev;
			String s1 = mem2.refreshToken;
			// refreshToken holds the event kind; member_declined_request events are kept whole in
			// declined and resolved later by finishBatch.
			if (s1.equals("card_modified"))
				{e1.modified = true;}
			else if (s1.equals("member_added"))
				{collectMember(ev, e1);}
			else if (s1.equals("member_removed"))
				{
				String s2 = this.getMemberId(ev);
				if (!StringUtils.isEmpty(s2))
					{
					e1.members.remove(s2);

					CardListener fo2 = target.
					findCardByTitle(s2);
					if (null != fo2)
						{
						//drop the local copy right away
						target.removeCard(fo2);
						}
					}
				}
			else if (s1.equals("member_state_updated"))
				{collectMember(ev, e1);}
			else if (s1.equals("invite_added"))
				{
				// Invite and object events need an id in extras; without one they are skipped.
				RuleFilter c2 = mem2.extras;
				if (null != c2)
					{
					StringUtils.checkKey("invite_id");
					String hxr1 =
					((JsonValue)c2).getString("invite_id");
					if (!StringUtils.isEmpty(hxr1))
						{e1.invites.put(hxr1, ev);}
					}
				}
			else if (s1.equals("invite_removed"))
				{
				RuleFilter x1 = mem2.extras;
				if (null != x1)
					{
					StringUtils.checkKey("invite_id");
					String gwm2 = ((JsonValue)x1).getString("invite_id");

					if (!StringUtils.isEmpty(gwm2))
						{
						e1.invites.remove(gwm2);

						TicketHandler q1 =
						target.findPlaceByName(gwm2);
						if (null != q1)
							{
							//drop the local copy right away
							target.removePlace(q1);
							}
						}
					}
				}
			else if (s1.equals("object_added"))
				{collectObject(ev, e1);}
			else if (s1.equals("object_updated"))
				{collectObject(ev, e1);}
			else if (s1.equals("object_removed"))
				{
				RuleFilter x1 = mem2.extras;
				if (null != x1)
					{
					StringUtils.checkKey("object_id");
					String gwm2 = ((JsonValue)x1).getString("object_id");

					if (!StringUtils.isEmpty(gwm2))
						{
						e1.objects.remove(gwm2);

						ServiceListener2 q1 = (ServiceListener2)
						target.findRouteByName(gwm2);
						if (null != q1)
							{
							//drop the local copy right away
							target.removeRoute(q1);
							}
						}
					}
				}
			else if (s1.equals("member_started_sharing"))
				{collectMember(ev, e1);}
			else if (s1.equals("member_stopped_sharing"))
				{/*nothing to do*/}
			else if (s1.equals("member_started_requesting"))
				{collectMember(ev, e1);}
			else if (s1.equals("member_stopped_requesting"))
				{
				String s2 = this.getMemberId(ev);
				if (!StringUtils.isEmpty(s2))
					{
					CardListener fo2 = target.
					findCardByTitle(s2);
					if (null != fo2)
						{
						//drop the pending request right away
						((CardMember)fo2).setPendingHandle((CardData)null);
						}
					}
				}
			else if (s1.equals("member_declined_request"))
				{e1.declined.addElement(ev);}

			//next event
			--j2;
			}

		//held until this pass is done; released by finishBatch below
		++e1.pending;

		//changes are fetched one by one only while they are few;
		//otherwise a login reloads that part of the card
		boolean done_members;
		// Example: with 100 cached cards, 33 changed members (99 < 100) are fetched one by one,
		// while 34 (102) mark members for reload; with an empty cache 0 < 0 fails, so that part is
		// marked for reload even with no changes.
		if (e1.members.size() * 3 < manager.cards.size())
			{
			Enumeration<String> sc2 = e1.members.keys();
			while (sc2.hasMoreElements())
				{
				String s_2 = sc2.nextElement();

				BatchSyncManager b1 = ((Session2)host).jobQueue;
				StringUtils.checkNotNull(this);
				// Each MemberCallback raises the batch count in its constructor and lowers it when
				// it returns, so declined events wait for all member fetches.
				BaseRequest2.Callback x1 = new MemberCallback(this, s_2, e1);
				String s2 = target.tag;
				MemberRequest rq = new MemberRequest
				(x1, s2, s_2);
				b1.enqueue(rq, true, true);
				}
			done_members = false;
			}
		else {done_members = true;}

		boolean done_invites;
		if (e1.invites.size() * 3 < manager.places.size())
			{
			Enumeration<String> sc2 = e1.invites.keys();
			while (sc2.hasMoreElements())
				{
				String s_2 = sc2.nextElement();

				BatchSyncManager b1 = ((Session2)host).jobQueue;
				StringUtils.checkNotNull(this);
				// Invite and object callbacks take no batch, so declined handling does not wait
				// for them.
				BaseRequest2.Callback x1 = new InviteCallback(this, s_2);
				String s2 = target.tag;
				InviteRequest rq = new InviteRequest
				(x1, s2, s_2);
				b1.enqueue(rq, true, true);
				}
			done_invites = false;
			}
		else {done_invites = true;}

		boolean done_objects;
		if (e1.objects.size() * 3 < manager.routes.size())
			{
			Enumeration<String> sc2 = e1.objects.keys();
			while (sc2.hasMoreElements())
				{
				String s_2 = sc2.nextElement();

				BatchSyncManager b1 = ((Session2)host).jobQueue;
				StringUtils.checkNotNull(this);
				BaseRequest2.Callback x1 = new ObjectCallback(this, s_2);
				String s2 = target.tag;
				ObjectRequest rq = new ObjectRequest
				(x1, s2, s_2);
				b1.enqueue(rq, true, true);
				}
			done_objects = false;
			}
		else {done_objects = true;}

		// The three flags tell the login which parts to reload; its RetainingCallback raises the
		// batch count as well.
		if (e1.modified || done_members || done_invites || done_objects)
			{
			//reload the card through a login
			MapHost i2 = host;
			CardManager gqg2 = target;
			LoginRequest kk1 = new LoginRequest(i2, gqg2, done_members, done_invites, done_objects);
			StringUtils.checkNotNull(this);
			kk1.listener = new RetainingCallback(this, e1);
			kk1.start();
			}

		// Releases the hold taken above; if no fetch is still out, declined events are resolved
		// now.
		finishBatch(e1);
		}

	//the first sync of the card is done
	CardListController c3 = (CardListController)this.model;
	// hasPendingSync is set before the host check, so with no host the first-sync events 23 and 29
	// are skipped for good.
	if (!c3.hasPendingSync)
		{
		c3.hasPendingSync = true;
		MapHost a1 = c3.host;
		if (null != a1)
			{
			StringUtils.checkNotNull(c3);
			c3.onEvent(a1, 23, 2, c3);
			CardModel k1 = c3.cardModel;
			k1.onEvent(k1.host, 29, 1, k1);
			}
		}

	CardListController c4 = (CardListController)this.model;
	c4.hasPendingRemoval = false;
	if (c4.mustRefreshAgain)
		{
		//a refresh was requested while fetching
		c4.mustRefreshAgain = false;
		// Flag 4 alone: continue from the newest cached event and dispatch changes, without
		// replacing the cache.
		this.fetchEvents(4);
		}
	}

//-----
// PRIVATE CLASSES
//


public static class SyncListener extends ActivityUpdater.ActivityListener<CardSync>
{
public SyncListener(CardSync owner) {this.owner = owner;}
@Override
public void onItem(BaseRequest2 task, RuleFilter data)
	{owner.handleEvents(data);}
@Override
public void onFailure(final BaseRequest2 task, final String causeId)
	{
	// For invalid_access this branch leaves the guard flags alone and calls flush.
	if (causeId.equals("invalid_access"))
		{
		owner.flush();
		}
	else if (causeId.equals("too_many_events"))
		{
		//reload the card through a login, then fetch the events again
		CardSync ev2 = owner;
		CardListController c1 = (CardListController)ev2.model;
		// Both flags are cleared first so that fetchEvents(3) is not turned away by the guard.
		c1.hasPendingRemoval = false;
		c1.mustRefreshAgain = false;
		// All three parts are reloaded, then fetchEvents(3) takes the history window and replaces
		// the cache without dispatching changes.
		LoginRequest rq = new LoginRequest(ev2.host, ev2.target, true, true, true);
		rq.start();
		ev2.fetchEvents(3);
		}
	else
		{
		// Any other failure clears the guard so later refreshes can run, and a deferred refresh is
		// dropped.
		CardListController c1 = (CardListController)owner.model;
		c1.hasPendingRemoval = false;
		c1.mustRefreshAgain = false;
		}
	}
}

public static class MemberCallback extends ActivityUpdater.ActivityListener<CardSync>
{
public String memberId;
public EventBatch batch;
/**
 * A null batch is accepted: retainBatch and finishBatch both ignore it.
 */
public MemberCallback(CardSync owner, String s, EventBatch b)
	{
	this.owner = owner;
	this.memberId = s;
	this.batch = b;
	CardSync.retain(this.owner, this.batch);
	}
@Override
public void onItem(BaseRequest2 task, RuleFilter data)
	{
	CardSync wt2 = (CardSync)owner;
	String wst3 = memberId;
	CardListener gg_1 = wt2.target.findCardByTitle(wst3);
	boolean created;
	// A missing member is created, filled from data and only then added, so it is not added empty.
	if (null == gg_1)
		{
		gg_1 = new CardMember();
		created = true;
		}
	else {created = false;}
	ModelUpdater.applyCard(gg_1, data);
	if (created)
		{wt2.target.addCard(gg_1);}
	owner.finishBatch(batch);
	}
@Override
public void onFailure(final BaseRequest2 task, final String causeId)
	{
	if (causeId.equals("invalid_access"))
		{
		owner.flush();
		}
	// The batch is released on every failure too, so its count still reaches zero.
	owner.finishBatch(batch);
	}
}

public static class InviteCallback extends ActivityUpdater.ActivityListener<CardSync>
{
public String inviteId;
public InviteCallback(CardSync owner, String gwm2)
	{
	this.owner = owner;
	this.inviteId = gwm2;
	}
@Override
public void onItem(BaseRequest2 task, RuleFilter data)
	{
	CardSync wt2 = (CardSync)owner;
	String s2 = inviteId;
	TicketHandler b = wt2.target.findPlaceByName(s2);
	boolean created;
	if (null == b)
		{
		b = new CardItem();
		created = true;
		}
	else {created = false;}
	ModelUpdater.applyInviteEntry(b, data);
	if (created)
		{wt2.target.addPlace(b);}
	}
@Override
public void onFailure(final BaseRequest2 task, final String causeId)
	{
	if (causeId.equals("invalid_access"))
		{
		owner.flush();
		}
	}
}

public static class ObjectCallback extends ActivityUpdater.ActivityListener<CardSync>
{
public String objectId;
public ObjectCallback(CardSync owner, String gwm2)
	{
	this.owner = owner;
	this.objectId = gwm2;
	}
@Override
public void onItem(BaseRequest2 task, RuleFilter data)
	{
	CardSync wt2 = (CardSync)owner;
	String s2 = objectId;
	ServiceListener2 b = (ServiceListener2)wt2.target.findRouteByName(s2);
	boolean created;
	if (null == b)
		{
		// New objects are built from data by createObject, then filled like existing ones.
		b = ModelUpdater.createObject(data);
		created = true;
		}
	else {created = false;}
	ModelUpdater.applyObject(b, data);
	if (created)
		{wt2.target.addRoute(b);}
	}
@Override
public void onFailure(final BaseRequest2 task, final String causeId)
	{
	if (causeId.equals("invalid_access"))
		{
		owner.flush();
		}
	}
}

/**
 * Changes collected in one handleEvents pass; pending counts holds on the batch, and declined
 * events are resolved when it returns to zero.
 */
public static class EventBatch implements Component
{
public boolean modified = false;
public SynchronizedMap<String, MessageSource> members =
	new SynchronizedMap<String, MessageSource>();
public SynchronizedMap<String, MessageSource> invites =
	new SynchronizedMap<String, MessageSource>();
public SynchronizedMap<String, MessageSource> objects =
	new SynchronizedMap<String, MessageSource>();
public SortableVector<MessageSource> declined =
	new SortableVector<MessageSource>();
public int pending = 0;
}

public static class RetainingCallback implements LoginRequest.LoginListener
{
public CardSync sync;
public EventBatch batch;
public RetainingCallback(CardSync sync, EventBatch batch)
	{
	this.sync = sync;
	this.batch = batch;
	CardSync.retain(this.sync, this.batch);
	}
}

public static class MemberRequest extends BaseRequest2
{
public String cardId;
public String memberId;
public MemberRequest(Callback listener, String group, String memberId)
	{
	this.callback = listener;
	this.cardId = group;
	this.memberId = memberId;
	}
@Override
public int getStatus() {return 1;}
@Override
public boolean appendTo(StringBuilder b)
	{
	b.append("cards/");
	b.append(cardId);
	b.append("/members/");
	b.append(memberId);
	// Writes cards/<cardId>/members/<memberId>; false means no query string was added.
	return false;
	}
}

public static class ObjectRequest extends BaseRequest2
{
public String cardId;
public String objectId;
public ObjectRequest(Callback listener, String group, String objectId)
	{
	this.callback = listener;
	this.cardId = group;
	this.objectId = objectId;
	}
@Override
public int getStatus() {return 1;}
@Override
public boolean appendTo(StringBuilder b)
	{
	b.append("cards/");
	b.append(cardId);
	b.append("/objects/");
	b.append(objectId);
	return false;
	}
}

public static class InviteRequest extends BaseRequest2
{
public String cardId;
public String inviteId;
public InviteRequest(Callback listener, String group, String invite)
	{
	this.callback = listener;
	this.cardId = group;
	this.inviteId = invite;
	}
@Override
public int getStatus() {return 1;}
@Override
public boolean appendTo(StringBuilder b)
	{
	b.append("cards/");
	b.append(cardId);
	b.append("/invites/");
	b.append(inviteId);
	return false;
	}
}

//-----
// MISC FUNCTIONS
//

public final void finishBatch(EventBatch b)
	{
	if (null == b) {return;}

	// Declined events are processed only on the step that reaches exactly zero.
	--b.pending;
	//declined requests are handled once all callbacks came back
	if (b.pending == 0)
		{
		int c1 = b.declined.size();
		for (int j1 = 0; j1 < c1; ++j1)
			{
			TicketData bh2 = (TicketData)b.declined.elementAt(j1);
			RuleFilter wprg = bh2.extras;
			CardData wor2 = null;
			if (null != wprg)
				{
				StringUtils.checkKey("member_id");
				JsonValue jv = (JsonValue)wprg;
				String s_1 = jv.getString("member_id");
				if (!StringUtils.isEmpty(s_1))
					{
					// A declined event counts only with member_id and a request whose normalized
					// invite_code is non-empty; these become the subtitle and title of a CardData.
					RuleFilter wp2 = jv.getElement("request");
					if (null != wp2)
						{
						String s_2 = IdParser.normalize(((JsonValue)wp2).getString("invite_code"));
						if (!StringUtils.isEmpty(s_2))
							{
							wor2 = new CardData(2);
							wor2.subtitle = s_1;
							wor2.title = s_2;
							}
						}
					}
				}

			if (null != wor2)
				{
				CardManager b1 = target;
				String f1 = bh2.email;
				// i1 is the card named by the event's email field, o1 the card of the member whose
				// request was declined.
				CardListener i1 = b1.findCardByTitle(f1);
				if (null != i1)
					{
					CardManager b2 = target;
					String b4 = wor2.subtitle;
					CardListener o1 = b2.findCardByTitle(b4);

					if (null != o1)
						{
						CardData i2 = ((CardMember)o1).getPendingHandle();
						// Event 24 with flag 128 is sent only while that member's pending handle
						// still carries the same invite code.
						if (null != i2 &&
							StringUtils.equal(wor2.title, i2.title))
							{
							CardData y = wor2;
							CardMember member = (CardMember)i1;
							i1.onEvent(host, 24, 128, y);
							}
						}
					}
				}
			}
		}
	}

public final void collectObject(final MessageSource cbc, final EventBatch sreg)
	{
	RuleFilter ssp = ((TicketData)cbc).extras;
	if (null == ssp) {return;}

	StringUtils.checkKey("object_id");
	String s1 = ((JsonValue)ssp).getString("object_id");
	if (StringUtils.isEmpty(s1)) {return;}

	// A later call for the same object id replaces the stored event.
	sreg.objects.put(s1, cbc);
	}

public final void collectMember(final MessageSource cbc, final EventBatch sreg)
	{
	String s1 = this.getMemberId(cbc);
	if (StringUtils.isEmpty(s1)) {return;}

	sreg.members.put(s1, cbc);
	}

public final String getMemberId(final MessageSource cbc)
	{
	RuleFilter ssp = ((TicketData)cbc).extras;
	String s1;
	if (null != ssp)
		{
		StringUtils.checkKey("member_id");
		s1 = ((JsonValue)ssp).getString("member_id");
		}
	else {s1 = null;}
	//without a member id in the payload, fall back to the event's own id
	return StringUtils.isEmpty(s1) ? ((TicketData)cbc).email : s1;
	}

public static void retain(CardSync sync, EventBatch batch)
	{sync.retainBatch(batch);}

/**
 * Each retain must be paired with one finishBatch call for declined events to be processed.
 */
public final void retainBatch(EventBatch sreg)
	{
	if (null == sreg) {return;}
	++sreg.pending;
	}
}
