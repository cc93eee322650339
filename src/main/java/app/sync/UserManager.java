/*
 * Keeps the users of a session and the indexes over them. addUser and detachUser maintain
 * userRegistry, usersByName and the ticket-code maps itemsByKey and roleByName. registerUser fills
 * usersByKey, which findOrAddUser consults. attachRole merges an incoming ticket into the user
 * with the same owner, adding that user when unknown. Tracked users sit in trackedUsers with
 * reference counts in tracker, and syncState saves the local user and the tracked users as JSON to
 * stateStore. Methods that post events or queue jobs need context set first.
 */
package app.sync;

import app.core.Assignment;
import app.core.Event;
import app.core.EventSource;
import app.core.SortableItem;
import app.core.Ticket;
import app.location.api.Component;
import app.location.api.Handler2;
import app.device.FileStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class UserManager implements Channel2 {

	/**
	 * syncState does nothing while this user's owner is null; renameLocalUser sets that owner.
	 */
	public Session3 						localUser;

	/**
	 * indexRole and unindexRole skip this ticket, so it never enters the code maps.
	 */
	public ExpiringRecord 					rootItem;

	public UserSession						filter;

	public MapHost							context;

	public SessionListener					sessionListener;

	// registered users
	public SynchronizedMap<String, Component> 			usersByKey = new SynchronizedMap<String, Component>();
	
	// all users
	public SortableVector<Assignment> 	userRegistry;
	
	/**
	 * usersByName is keyed by the user id (owner) and filled by addUser; usersByKey is filled
	 * separately, by registerUser.
	 */
	public SynchronizedMap<String, Assignment> 		usersByName;
	/**
	 * Maps ticket code to the user holding it, while roleByName maps the same code to the ticket;
	 * indexRole fills both only for non-active users.
	 */
	public SynchronizedMap<String, Assignment> 		itemsByKey;
	public SynchronizedMap<String, Ticket> roleByName;

	// remote user management
	public SortableVector<Assignment> 	trackedUsers;
	/**
	 * Per-user counts: startTracking increments them, removeUser and stopAllTracking decrement
	 * them, and stopAllTracking(true) clears them.
	 */
	public ReferenceCounter<Assignment> 		tracker;
	
	public boolean											paused;
	
	public boolean 										enabled;

	public Comparator<Assignment> sifterSort;

	public boolean					dirty = false;
	/**
	 * When true, syncState also writes the tracked users under "users".
	 */
	public boolean	sendUserList = true;

	public int						revision = 1;
	public StorageUnit				stateStore = new StorageUnit();

	/**
	 * Starts true, so syncState writes nothing until this flag is cleared.
	 */
	public boolean suppressSync = true;

	public UserManager() {
		
		userRegistry = new SortableVector<Assignment>();
		usersByName = new SynchronizedMap<String, Assignment>();
		itemsByKey = new SynchronizedMap<String, Assignment>();
		roleByName = new SynchronizedMap<String, Ticket>();
		
		trackedUsers = new SortableVector<Assignment>();
		tracker = new ReferenceCounter<Assignment>();
		
		sifterSort = new UserComparator();
		paused = false;
		enabled = false;
		
	}
	
	public static class UserComparator implements UserSortOrder {

		/**
		 * Sorts active users first, then users with a primary ticket before those without, then
		 * tickets in state 16 before others, then later startTime first. Example: startTimes 200
		 * against 100 give -1.
		 */
		@Override
		public int compare(Assignment lhs, Assignment rhs) {
			
			TicketSync _lhs = (TicketSync)lhs;

			if (_lhs.active) {
				
				return -1;
				
			}

			TicketSync _rhs = (TicketSync)rhs;

			if (_rhs.active) {
				
				return 1;
				
			}
			
			ExpiringRecord lhsItem = _lhs.primaryTicket;
			ExpiringRecord rhsItem = _rhs.primaryTicket;

			if (null == lhsItem || null == rhsItem) {
				
				return null == lhsItem ? null == rhsItem ? 0 : 1 : -1;
				
			}
			
			boolean cAlert = ((app.sync.Ticket)lhsItem).state == 16;
			boolean cAlert1 = ((app.sync.Ticket)rhsItem).state == 16;
			
			if (cAlert != cAlert1) {
				return cAlert ? -1 : 1;
			}
			
			return ((app.sync.Ticket)lhsItem).startTime > ((app.sync.Ticket)rhsItem).startTime ? -1 : ((app.sync.Ticket)lhsItem).startTime < ((app.sync.Ticket)rhsItem).startTime ? 1 : 0;
		}
		
	}
	
	public interface UserSortOrder extends Comparator<Assignment> {}
	
	/**
	 * With shutdown, all counts are dropped at once; otherwise each tracked user loses one count
	 * and trackedUsers itself is left unchanged.
	 */
	public void stopAllTracking(boolean shutdown) {
		
		if (shutdown) {

			tracker.counts.clear();
			
		}
		else {
		
			int max = trackedUsers.size();
			
			for (int j = 0; j < max; j++) {
				
				Assignment user = trackedUsers.elementAt(j);
				
				Log2.log(1, "[User.stopTracking] User: " + String.valueOf(((TicketSync)user).owner));
				
				tracker.decrement(user);
				
			}
			
		}
		
	}

	/**
	 * A null or empty name returns null without a lookup.
	 */
	public Assignment findUserByName(String name) {

		if (StringUtils.isEmpty(name)) {
			
			return null;
			
		}
		
		return usersByName.get(name);
		
	}
	
	public void stopTrackingAll() {
		
		int max = trackedUsers.size();
		
		for (int j = 0; j < max; j++) {
			
			Assignment user = trackedUsers.elementAt(j);
			
			startTracking(user);
			
		}
		
	}
	
	/**
	 * Needs context set. The local user (active) sets the session's sync step to 1, and a user with a name also
	 * gets a UserSyncTask queued.
	 */
	public void notifyUserAdded(Session3 user) {
		
		if (((TicketSync)user).active) {

			((Session2)context).syncStep = 1;
			
		}
				
		if (!StringUtils.isEmpty(((TicketSync)user).owner)) {
			
			UserSyncTask			task = 			new UserSyncTask(context, user);
			BatchSyncManager 		queue =			((Session2)context).jobQueue;
			
			queue.enqueue(task, false, true);

		}
		
	}

	/**
	 * remove the user entirely
	 */
	public void removeUser(Session3 user) {
		
		Vector 					tickets = 								((TicketSync)user).tickets;
		
		int 					size = 								tickets.size();

		Vector					deletions = 							new SortableVector(size);
										
		// Stale tickets are collected first and removed in a second loop, so removeTicket never
		// shrinks the vector while it is being walked by index.
		for (int i = 0; i < size; i++) {
		
			ExpiringRecord _ticket = 											(ExpiringRecord)tickets.elementAt(i);
			
			if (((app.sync.Ticket)_ticket).stale) {
			
				deletions.addElement(_ticket);
				
			}
			
		}
		
		for (int i = 0, max = deletions.size(); i < max; i++) {
			
			ExpiringRecord _ticket = (ExpiringRecord)deletions.elementAt(i);
			
			((TicketSync)user).removeTicket(_ticket);
			
		}

		// The user leaves trackedUsers and gives up one tracker count before release; the saved
		// state then no longer lists it.
		trackedUsers.removeElement(user);
		
		tracker.decrement(user);
		
		((TicketSync)user).release();
		
		context.onEvent(context, 65538, 64, user);
		
		syncState();
		
	}
	
	/**
	 * Reverses addUser: the user is detached from context, its name entry is removed and, for
	 * non-active users, each ticket code is unindexed; usersByKey is not touched.
	 */
	public void detachUser(Session3 user) {
		
		((TicketSync)user).attach((MapHost) null);
		
		userRegistry.removeElement((TicketSync)user);
		
		String ownerName = 					((TicketSync)user).owner;
		
		if (!StringUtils.isEmpty(ownerName)) {
			
			usersByName.remove(ownerName);
			
		}

		if (!((TicketSync)user).active) {
			
			Vector 					tickets = ((TicketSync)user).tickets;

			for (int j = 0, max = tickets.size(); j < max; j++) {
				
				Ticket _ticket = (Ticket)tickets.elementAt(j);
				
				unindexRole(_ticket);
				
			}
			
		}
		
		context.onEvent(context, 1, 4096, user);

	}
	
	/**
	 * An owner not yet in usersByKey is registered and the given object returned; otherwise the
	 * given user is merged into the registered one, which is returned instead. A user with no
	 * owner gives null.
	 */
	public Session3 findOrAddUser(Session3 user) {
		
		String userName = 										((TicketSync)user).owner;
		
		if (StringUtils.isEmpty(userName)){
			
			return null;
			
		}
		
		Session3 								registered = 		(Session3)usersByKey.get(userName);
		boolean									registerNeeded = 	null == registered;
		
		if (registerNeeded) {
			
			registerUser(user);

			return user;
			
		}
		
		((TicketSync)registered).merge(user, context);
		
		return registered;
		
	}
	
	/**
	 * does nothing if not yet present in context
	 */
	public void syncIfAttached(){
		
		if (null == context) {
			
			return;
			
		}
		
		syncState();
		
	}
	
	public void addUser(Session3 user) {
		
		userRegistry.addElement(user);
		
		String ownerName = 					((TicketSync)user).owner;
		
		if (!StringUtils.isEmpty(ownerName)) {
			
			usersByName.put(ownerName, user);
			
		}

		// Tickets of the active user are never indexed, which matches the skip in detachUser.
		if (!((TicketSync)user).active) {
			
			Vector 			tickets = 						((TicketSync)user).tickets;
			
			for (int j = 0, max = tickets.size(); j < max; j++) {
				
				Ticket 			_ticket = (Ticket)tickets.elementAt(j);
				
				indexRole(user, _ticket);
				
			}
			
		}
		
		((TicketSync)user).attach(context);
		
		context.onEvent(context, 1, 2048, user);
		
		notifyUserAdded(user);
		
	}
	
	
	/**
	 * Also raises the user's own refCount, which is separate from tracker's count.
	 */
	public void addTrackedUser(Session3 user) {
		
		trackedUsers.addElement(user);
		
		((TicketSync)user).refCount++;
		
		context.onEvent(context, 65538, 32, user);
		
		syncState();
		
	}
	
	
	/**
	 * Returns -1 when the user is not tracked or is active; otherwise returns the new count. Only
	 * the first count (1) flushes the job queue, and only when context is set.
	 */
	public int startTracking(Assignment user) {
		
		if (trackedUsers.contains(user) && !((TicketSync)user).active) {

			Log2.log(1, "[User.startTracking] User: " + String.valueOf(((TicketSync)user).owner));
			
			int count = 			tracker.increment(user);
			
			if (1 == count && null != context) {
			
				BatchSyncManager 		queue =			((Session2)context).jobQueue;
				
				queue.flush();

			}

			return count;
			
		}
		
		return -1;
		
	}

	/**
	 * Names go through IdParser.normalize first; when that gives null, nothing is looked up.
	 */
	public Ticket findRoleByName(String role) {

		String key = IdParser.normalize(role);
		
		if (null == key) {
			
			return null;
			
		}
		
		return roleByName.get(key);
		
	}
	
	
	/**
	 * Returns null when the user or ticket is missing, when the user is active or has no owner,
	 * when the ticket has no code, or when the known user already holds a stale ticket with that
	 * code. Otherwise it returns the ticket.
	 */
	public Ticket attachRole(SortableItem mergeTicket) {
		
		if (null == mergeTicket) {
			
			return null;
			
		}
		
		Session3 		user = 				(Session3)mergeTicket.getUser();
		
		ExpiringRecord ticket = (ExpiringRecord)mergeTicket.getTicket();

		if (null == user || null == ticket) {
			
			return null;
			
		}
		
		Session3 				userForTicket = 				null;
		String 										userName =						((TicketSync)user).owner;
		// now merge...
		String 										ticketId =						((app.sync.Ticket)ticket).code;
		
		if (((TicketSync)user).active || StringUtils.isEmpty(userName) || StringUtils.isEmpty(ticketId)) {

			return null;
			
		}
		
		boolean										attachTicket = 							true;
		boolean										stopTracking = 							false;
		
		userForTicket = (Session3)findUserByName(userName);

		// An unknown owner is added through addUser, which indexes its tickets and queues its sync
		// task.
		if (null == userForTicket) {

			addUser(user);

			userForTicket = user;

			// the user may already carry this ticket
			if (null != ((TicketSync)user).findTicket(ticketId)) {
				
				attachTicket = 			false;
				
			}
			
		}
		else {

			ExpiringRecord 								existing =			((TicketSync)userForTicket).findTicket(ticketId);

			if (null != existing && ((app.sync.Ticket)existing).stale) {
				
				return null;
				
			}
			
			// Here an existing ticket is never stale, so it is only removed when the incoming
			// ticket is stale.
			if (null != existing && ((app.sync.Ticket)existing).stale != ((app.sync.Ticket)ticket).stale) {
				
				((TicketSync)userForTicket).removeTicket(existing);
				
			}
			
			// A known user that already has a primary ticket is not added to trackedUsers again
			// below.
			stopTracking = 			null != ((TicketSync)userForTicket).primaryTicket;
			
		}
		

		if (attachTicket) {

			((TicketSync)userForTicket).addTicket(ticket);
			
		}

		// Only stale tickets lead to tracking and an immediate state save.
		if (((app.sync.Ticket)ticket).stale) {
			
			if (!stopTracking) {
	
				addTrackedUser(userForTicket);
				
			}
			
			syncState();
			
		}

		ticket.onEvent(context, 4, 4, ticket);
		
		return ticket;
		
	}
	
	/**
	 * Sets the owner, registers the user under the new name in usersByKey and usersByName, and
	 * queues its sync task; force also saves state at once.
	 */
	public void renameLocalUser(String name, boolean force) {
		
		// now update local user to pick this up.
		
		Session3 user = localUser;

		((TicketSync)user).owner = name;
	
		registerUser(user);
	
		usersByName.put(name, localUser);

		notifyUserAdded(localUser);
		
		if (force) {
		
			syncState();
			
		}
		
	}
	
	/**
	 * With a context, the avatar gets the session's image cache; without one, only usersByKey is
	 * updated. The owner is used as the key as is, and findOrAddUser checks beforehand that it is
	 * non-empty.
	 */
	public final void registerUser(Session3 user) {
		
		MapHost host = context;

		if (null != host) {

			Stateful 							state = 				((TicketSync)user).avatar;

			ImageCache cache = ((Session2)host).getImageCache();
			
			((ImageRequest)state).imageCache = cache;
			
		}
		
		usersByKey.put(((TicketSync)user).owner, user);
		
	}
	
	
	public void sendUserUpdate(Session3 user, String fromName, String toName) {

		UpdateUserNameJob			task = 			new UpdateUserNameJob(context, user, fromName, toName);

		((Session2)context).jobQueue.enqueue(task, false, true);
		
	}

	public static class SessionListener implements Event {

		public UserSession session;
		
		public SessionListener(UserSession session) {
			
			this.session = session;
			
		}
		
		/**
		 * Clears the session's entries only for event 65538 with mask bit 0x2000 set; every other
		 * event is ignored.
		 */
		@Override
		public void onEvent(EventSource provider, int eventId, int mask, Object object) {
			
			if (65538 == eventId && ((mask & 0x2000) != 0)) {

				((LocationList)session).entries.clear();
				
			}
			
		}

	}

	/**
	 * Builds {"self": local user written with argument 0, "users": [each tracked user written with
	 * argument 1]}. "users" is added only when sendUserList is true, and the file is written only
	 * when stateStore has storage.
	 */
	public final void syncState() {
		
		if (null == ((TicketSync)this.localUser).owner) return;
		
		if (suppressSync) return;
		
		JsonValue 				local = new JsonValue(2);

		JsonValue 				user = new JsonValue(2);
		
		localUser.writeTo(user, 0);
		
		local.putValue("self", user);
		
		if (sendUserList) {
			
			int 						max = 	trackedUsers.size();

			JsonValue 					list = new JsonValue(1);
			
			for (int j = 0; j < max; j++) {
				
				Handler2 					_user = (Session3)trackedUsers.elementAt(j);
				
				JsonValue user2 = new JsonValue(2);
				
				_user.writeTo(user2, 1);
				
				Vector items = list.elements;

				if (null != items) {

					items.addElement(user2);

				}
				
			}
			
			Hashtable values = local.members;

			if (null != values) {

				values.put("users", list);

			}
			
		}
		
		StorageUnit store = stateStore;

		FileStore storage = store.storage;

		if (null != storage) {

			StorageUnit.saveTo(storage, store.key, local);

		}
		
	}
	
	/**
	 * A ticket without a code is skipped; a code seen again overwrites the earlier user and ticket
	 * in both maps.
	 */
	public void indexRole(Assignment user, Ticket ticket) {
		
		if (ticket == rootItem) {
			
			return;
			
		}
		
		String key = 										((app.sync.Ticket)ticket).code;
			
		if (null == key) {
			
			return;
			
		}
		
		itemsByKey.put(key, user);
		roleByName.put(key, ticket);
		
	}


	/**
	 * Mirrors indexRole, with the same rootItem and null-code skips.
	 */
	public void unindexRole(Ticket ticket) {
		
		if (ticket == rootItem) {
			
			return;
			
		}
		
		String key = 										((app.sync.Ticket)ticket).code;
			
		if (null == key) {
			
			return;
			
		}
		
		itemsByKey.remove(key);
		roleByName.remove(key);
		
	}
	
}
