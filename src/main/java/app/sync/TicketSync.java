/*
 * Keeps one user's sync state: owner id, nickname and its sync flag, an avatar image request, a
 * last known position and the user's tickets. It forwards events through its own EventBus. writeTo
 * and readFrom map this state to short JSON keys, and readFrom passes each decoded ticket through
 * addTicket. attach binds or unbinds the host. update re-sorts the tickets, picks the primary and
 * the first stale ticket, and raises change events. release counts down references and detaches
 * the user from the user manager when the count reaches zero.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;
import app.sync.ExpiringRecord;
import app.core.Invite;
import app.device.BitmapEncoder;
import app.device.SmsCallback;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;

import app.location.api.ItemCollection;
import app.location.api.Position;
import app.location.api.RuleFilter;


import java.util.Comparator;
import java.util.Vector;

public class TicketSync implements Session3
{
	public MapHost				host;
	/**
	 * setNickname and uploadAvatar do nothing while this is false.
	 */
	public boolean				active = false;
	public String                          owner = null;
	public String			        nickname = null;
	/**
	 * setNickname clears this after a local change; readFrom and merge overwrite it with the
	 * incoming value.
	 */
	public boolean                         nicknameSynced = true;
	public Stateful 		        avatar = new ImageRequest();
	public SortableVector<ExpiringRecord> 		tickets = new SortableVector<ExpiringRecord>();
	public Position			location = null;

	public Comparator<ExpiringRecord> ticketOrder = new TicketComparator();

	/**
	 * After each update, primaryTicket is the first ticket in sorted order and storedTicket is the
	 * first stale one; attach(null) clears both.
	 */
	public ExpiringRecord			primaryTicket = null;
	public ExpiringRecord                        storedTicket = null;

	/**
	 * In this class only release changes the count, and the user is detached when it drops to
	 * exactly zero.
	 */
	public int                        refCount = 0;

	public EventBus			eventBus = new EventBus("User");

	@Override
	public ItemCollection<Event>             getListeners(){return eventBus.listeners;}
	
	@Override
	public boolean                    addListener(Event evt){return eventBus.addListener(evt);}
	
	@Override
	public boolean                    removeListener(Event evt){return eventBus.removeListener(evt);}

	@Override
	public void onEvent(EventSource src, int eventType, int value, Object arg) 
	{
		EventBus bus = eventBus;
		StringUtils.checkNotNull(this);
		// Listeners always see this user as the event source, whatever src was passed in.
		bus.dispatch((EventSource) this, src, eventType, value, arg);
	}

	@Override
	public void setProperty(long key, Object value)
	{
		eventBus.values.put(key, value);
	}

	/**
	 * The code is normalized first, and a null key returns null at once. The scan returns the
	 * first ticket whose non-empty key equals it, so tickets with an empty key never match.
	 */
	public ExpiringRecord findTicket(String code)
	{
		String key = IdParser.normalize(code);

		if (key == null)
			return null;

		int size = tickets.size();

		for (int i = 0; i < size; i++)
		{
			ExpiringRecord record = tickets.elementAt(i);
			String ticketKey = ((Ticket) record).key;

			if (!StringUtils.isEmpty(ticketKey) && key.equals(ticketKey))
				return record;
		}
		return null;
	}

	@Override
	public void              writeTo(final RuleFilter s, final int flags)
	{
		// Each keyed field is written only if the target's members map exists, so a target with a
		// null map receives none of them.
		String         csAcctOwnd_OK = "ow";
		
		if (!StringUtils.isEmpty(owner))
		{
			SynchronizedMap<String, RuleFilter> fields = ((JsonValue) s).members;
			if (fields != null) ((JsonValue) s).putString(csAcctOwnd_OK, owner);
		}
        
		String         csAcctOwnd_NN = "nn";

		if (!StringUtils.isEmpty(nickname))
		{
			SynchronizedMap<String, RuleFilter> fields = ((JsonValue) s).members;
			if (fields != null) ((JsonValue) s).putString(csAcctOwnd_NN, nickname);
		}
		
		String         csAcctOwnd_NNTRNS = "nns";
		
		// Unlike owner and nickname, the sync flag is written even when false.
		boolean tmpSynced = nicknameSynced;
		SynchronizedMap<String, RuleFilter> syncedFields = ((JsonValue) s).members;
		if (syncedFields != null) ((JsonValue) s).putBoolean(csAcctOwnd_NNTRNS, tmpSynced);
		
		
		String         csAcctOwnd_AutoPath = "au";

		String tmpPath = ((ImageRequest) avatar).key;
		if (!StringUtils.isEmpty(tmpPath))
		{
			JsonValue data = (JsonValue) s;
			SynchronizedMap<String, RuleFilter> pathFields = data.members;
			if (pathFields != null) data.putString(csAcctOwnd_AutoPath, tmpPath);
				
			String         csAcctOwnd_AutoPath_sha = "ausha";

			// the hash is only written together with its path
			String tmpPathSha = ((ImageRequest) avatar).url;
			if (!StringUtils.isEmpty(tmpPathSha))
			{
				SynchronizedMap<String, RuleFilter> shaFields = data.members;
				if (shaFields != null) data.putString(csAcctOwnd_AutoPath_sha, tmpPathSha);
			}
		}
		
		
		String         csAcctOwnd_Location = "loc";
		
		if (location != null)
		{
			// The position is written into its own nested JSON value, which is stored under "loc".
			JsonValue tmpLocData = new JsonValue(2);
			
			((DistanceCalculator) location).writeTo(tmpLocData, flags);
			
			SynchronizedMap<String, RuleFilter> fields = ((JsonValue) s).members;
			if (fields != null) fields.put(csAcctOwnd_Location, tmpLocData);
		}
				
		String         csAcctOwnd_TicketList = "tickets";
		
		// Bit 1 of flags adds the ticket list. Only stale tickets are written: with three tickets
		// of which one is stale, the list holds one entry.
		if ((flags & 1) != 0)
		{
			int tmpTicketCount = tickets.size();
	
			JsonValue   tmpTicketsJSON = new JsonValue(1);
	
			for (int iTicketIdx = 0; iTicketIdx < tmpTicketCount; iTicketIdx++)
			{
				Ticket m = (Ticket) tickets.elementAt(iTicketIdx);
	
				if (m.stale)
				{
					JsonValue tmpTicketJSON = new JsonValue(2);
	
					m.writeTo(tmpTicketJSON, flags);
	
					Vector items = tmpTicketsJSON.elements;
					if (items != null) items.addElement(tmpTicketJSON);
				}
	
			}
			
			SynchronizedMap<String, RuleFilter> fields = ((JsonValue) s).members;
			if (fields != null) fields.put(csAcctOwnd_TicketList, tmpTicketsJSON);
		}
	
	}
	
	@Override
	public void                     readFrom(RuleFilter s)
	{
		String         csAcctOwnd_OK = "ow";

		StringUtils.keyId(csAcctOwnd_OK);
		
		JsonValue data = (JsonValue) s;

		String tmpOwner = data.getString(csAcctOwnd_OK);
		// An empty or missing owner keeps the current one, while nickname and the avatar key and
		// url below are overwritten with whatever is read.
		if (!StringUtils.isEmpty(tmpOwner)) owner = tmpOwner;

		String         csAcctOwnd_NN = "nn";

		nickname = data.getString(csAcctOwnd_NN);
		
		String         csAcctOwnd_NNTRNS = "nns";
		
		nicknameSynced = data.getBoolean(csAcctOwnd_NNTRNS);
		
		
		String         csAcctOwnd_AutoPath = "au";

		((ImageRequest) avatar).key = data.getString(csAcctOwnd_AutoPath);
				
		String         csAcctOwnd_AutoPath_sha = "ausha";
		
		((ImageRequest) avatar).url = data.getString(csAcctOwnd_AutoPath_sha);
		
		
		String         csAcctOwnd_Location = "loc";
		
		RuleFilter tmpLocData = data.getElement(csAcctOwnd_Location);
		
			// A missing "loc" keeps the previous position.
			if (tmpLocData != null)
			{
				DistanceCalculator loc = new DistanceCalculator();
	
				loc.readFrom(tmpLocData);
				location = loc;
			}
						
		String         csAcctOwnd_TicketList = "tickets";
		
		RuleFilter   tmpTicketsJSON = data.getElement(csAcctOwnd_TicketList);

		if (tmpTicketsJSON != null)
		{
			int tmpCount = ((JsonValue) tmpTicketsJSON).size();

			for (int iXferIdx = 0; iXferIdx < tmpCount; iXferIdx++)
			{
				RuleFilter tmpTicketData = ((JsonValue) tmpTicketsJSON).getElement(iXferIdx);

				// Each decoded ticket goes through addTicket, which attaches it, indexes it when a
				// host is set and runs update.
				Ticket         tmpTicket = new Ticket(true);

				tmpTicket.readFrom(tmpTicketData);

				addTicket(tmpTicket);
			}
		}
		
		// Seeds the first ticket's empty location list with the user's position. The list is
		// sorted only if update ran with a host, so without one this is the first ticket added.
		if (location != null)
			if (tickets.size() > 0)
			{
				Ticket t = (Ticket) tickets.elementAt(0);
				LocationList loc = (LocationList) t.locations;
	
				if (loc.size() == 0)
				{
					loc.entries.addLast(location);
				}
			}

	}
	
	/**
	 * Takes the other user's nickname and sync flag only when its nickname is non-empty. The
	 * avatar is replaced when the other's key is non-empty and differs from the current one, and a
	 * non-null position replaces this one.
	 */
	public void merge(Session3 hSession, MapHost h)
	{
		String	        hdlOwnerid = ((TicketSync) hSession).nickname;

		boolean nsgLoc = false;
		if (!StringUtils.isEmpty(hdlOwnerid))
		{
			nickname = hdlOwnerid;
			nicknameSynced = ((TicketSync) hSession).nicknameSynced;
			nsgLoc = true;
		}
		
		TicketSync hdl = (TicketSync) hSession;
		Stateful svAuPath = hdl.avatar;
		String      drivePathSha = ((ImageRequest) svAuPath).key;
		if (!StringUtils.isEmpty(drivePathSha))
		{
			String currentPath = ((ImageRequest) avatar).key;

			if (StringUtils.isEmpty(currentPath) ||
			    ! currentPath.equals(drivePathSha))
			{
				Event target = avatar;
				((ImageRequest) target).key = drivePathSha;
				((ImageRequest) target).url = ((ImageRequest) svAuPath).url;
				((ImageRequest) target).state = 0;
				target.onEvent(h, 7, 1, target);
			}
		}

		if (hdl.location != null)
			location = hdl.location;
		
		// Only a nickname change posts event 3/1 and flushes the job queue, and only when a host
		// is set.
		if (nsgLoc)
		{
		  if (host != null)
		  {
			onEvent(host, 3, 1, this);
			((Session2) host).jobQueue.flush();
		  }
		}

	}
	
	public void	      attach(final MapHost hdl)
	{
		// Detaching: the loaded image is dropped when a cache exists and the state is not 1. Then
		// every ticket goes through removeTicket, taking index 0 each time because removal shrinks
		// the list.
		if (hdl == null)
		{
			ImageRequest image = (ImageRequest) avatar;

			if (1 != image.state)
			{
				if (image.imageCache != null)
				{
					image.image = null;
					image.state = 0;
				}
			}

			primaryTicket = null;
			storedTicket = null;

			while (tickets.size() > 0)
			{
				ExpiringRecord tix = tickets.elementAt(0);

				removeTicket(tix);
			}
		}
		else
		{
			StringUtils.checkNotNull(this);
			final Session3 hSesUser = this;

			int tixCount = tickets.size();

			// Each ticket is bound to the new host with this user before the host is stored.
			for (int iTixIdx = 0; iTixIdx < tixCount; iTixIdx++)
			{
				final Ticket tix = (Ticket) tickets.elementAt(iTixIdx);
				tix.attachTo(hdl, hSesUser);
			}
		}

		// update returns early without a host, so it runs only after binding.
		host = hdl;

		if (host != null)
			update();

	}

	public final void               update()
	{
		if(null==host) return;

		// The previous primary is kept so that a change can be detected after sorting.
		ExpiringRecord winTkt = primaryTicket;

		tickets.sort(ticketOrder);

		ExpiringRecord ptrTkt;

		if (0 < tickets.size())
			ptrTkt = tickets.elementAt(0);
		else ptrTkt = null;

		// Event 3/64 fires only when a previous primary existed and a different ticket, or none,
		// is now first.
		if (ptrTkt != winTkt && winTkt != null)
		{
			MapHost h = host;
			StringUtils.checkNotNull(this);
			onEvent(h, 3, 64, this);
		}
		primaryTicket = ptrTkt;

		storedTicket = null;

		int tktCount = tickets.size();

		// storedTicket is the first stale ticket in the new order, or null if none is stale.
		for (int iTktIdx = 0; iTktIdx < tktCount; iTktIdx++)
		{
			ExpiringRecord tix = tickets.elementAt(iTktIdx);

			if (((Ticket) tix).stale)
			{
				storedTicket = tix;
				break;
			}
		}

		UserManager   tmpUser = ((Session2) host).getUserManager();

		// The flag limits the 1/16384 post to the first change until the user manager clears it.
		if (!tmpUser.dirty)
		{
			tmpUser.dirty = true;

			MapHost userHost = tmpUser.context;
			if (null != userHost) userHost.onEvent(userHost, 1, 16384, null);
		}

		if (primaryTicket != winTkt)
		{
			if (winTkt != null && primaryTicket != null)
			{
				// carry the location history of the previous primary ticket over
				LocationList ahead = (LocationList) ((Ticket) primaryTicket).locations;
				UserSession behind = ((Ticket) winTkt).locations;

				long timeStamp = ((Session2) host).getServerTime();

				// The maximum ticket duration serves as the age limit when expired history entries
				// are dropped.
				long locHistoryThresh = ((Session2) host).config.getMaxTicketDuration();

				ahead.mergeFrom(behind, timeStamp);
				ahead.removeExpired(timeStamp, false , locHistoryThresh);

				// The visibility tracker re-evaluates the displaced ticket in its mode 1.
				VisibilityTracker tracker = ((Session2) host).getHeartbeat();
				if (tracker != null && 1 == tracker.mode)
					tracker.updateItem(winTkt);
			}

			MapHost h = host;
			StringUtils.checkNotNull(this);
			// Event 3/2 to listeners and 1/8192 to the host announce that the primary changed,
			// including a change to null.
			onEvent(h, 3, 2, this);
			host.onEvent(host, 1, 8192, null);

			// A sync is requested only for an incomplete primary while the user manager is enabled
			// and the session started.
			if (primaryTicket != null && !((Ticket) primaryTicket).completed)
				if (tmpUser.enabled && ((Session2) host).started)
					((Session2) host).jobQueue.flush();
		}
	}

	// tickets in state 16 (active) first, then the latest start first
	static private class TicketComparator implements TicketOrder
	{
		/**
		 * Tickets in state 16 come before all others, and within each group the later startTime
		 * comes first. For example, A (state 16, start 100), B (state 16, start 200) and C (state
		 * 4, start 300) sort as B, A, C.
		 */
		@Override
		public int                compare(ExpiringRecord inTktDat1, ExpiringRecord inTktDat2)
		{
			int retVal = 0;
			boolean tkt1=((Ticket)inTktDat1).state==16;
			boolean tkt2=((Ticket)inTktDat2).state==16;
			if(tkt1!=tkt2) retVal=tkt1?-1:1;
            else retVal=((((Ticket)inTktDat1).startTime <= ((Ticket)inTktDat2).startTime)? ( (((Ticket)inTktDat1).startTime < ((Ticket)inTktDat2).startTime)?1:0) : -1);

			return retVal;
		}
	}

	@Override
	public void onInviteAdded(app.core.Ticket ticket, Invite ctrProxy)
	{
	}

	@Override
	public void onInviteRemoved(app.core.Ticket ticket, Invite ctrProxy)
	{
	}

	/**
	 * A change needs an active user, a host whose history is restored, a non-empty name that
	 * differs from the current one, and consent. The name is cut to the configured maximum length:
	 * with a maximum of 20, a 25-character name keeps its first 20 characters. If the cut name
	 * equals the current one, the result is false. Otherwise the event fires, the name is marked
	 * unsynced, and the update is sent together with the old name.
	 */
	public boolean     setNickname(String info)
	{
		if (active && host != null &&
		    ((Session2) host).getHistoryManager().restored &&
		    !StringUtils.isEmpty(info) && !StringUtils.equal(nickname, info))
		{
                        if(!((Session2) host).getConsentManager().hasConsent())
                                return false;

                        String oldNickname = nickname;
	 			int 			aMaxCount = ((Session2) host).config.getMaxNameLength();
				String newNickname = StringUtils.substring(info, 0, aMaxCount);
				if (StringUtils.equal(nickname, newNickname))
					return false;
				nickname = newNickname;

				onEvent(host, 3, 1, this);
				nicknameSynced = false;
                                UserManager m = ((Session2) host).getUserManager();
				m.syncIfAttached();
				m.sendUserUpdate(this, oldNickname, "set");
				return true;
		}
		return false;
	}
	
        public interface TicketOrder extends Comparator<ExpiringRecord>
        {
        }
        
	public void      release()
        {
        	refCount--;
        	if (0 == refCount)
        	{
        		MapHost h = host;
        		if (h != null)
        		{
                        	UserManager hSesUser = ((Session2) h).getUserManager();
                        	StringUtils.checkNotNull(this);
                        	Session3 self = this;
        			hSesUser.detachUser(self);
        		}
        	}
        }
	
	@Override
        public void                   onRefresh(){update();}
	
        /**
         * Returns true only when a token task was queued. The encoder is set to 320x320 at quality
         * 80 first, and the avatar manager is marked busy before queuing, so a second call fails
         * until that flag is cleared.
         */
        public boolean              uploadAvatar(BitmapEncoder cmd)
        {
                boolean started = false;
                if (active && host != null && ((Session2) host).getHistoryManager().restored)
                {
                        if (cmd == null)
                                return false;

                        if (!((Session2) host).getConsentManager().hasConsent())
                                return false;

                        SmsCallback callback = (SmsCallback) cmd;
                        BitmapEncoder m = (BitmapEncoder) callback;
                        m.resize                = true;
	                m.resizeMode          	 = 3;
	                m.targetWidth             = 320;
	                m.targetHeight            = 320;
	                m.rotation               = 0;
	                m.quality              = 80;
                        
                        AvatarManager svTckAuth = (AvatarManager)((Session2)host).getAvatarManager();
                        if(svTckAuth.enabled && !svTckAuth.isBusy()){
                                svTckAuth.busy = true;
                                ServiceCallbacks queue = svTckAuth.executor;
                                queue.enqueue(svTckAuth.new TokenTask(svTckAuth.session, callback));
                                started = true;
                        }
                }
                return started; 
        }

        /**
         * The ticket is attached even without a host, but its role is indexed only with one.
         * update then re-sorts the tickets and may change the primary.
         */
        public void              addTicket(ExpiringRecord ticket)
        {
                tickets.addElement(ticket);
                MapHost h = host;
                StringUtils.checkNotNull(this);
                Session3 self = this;
                Ticket tkt = (Ticket) ticket;
                tkt.attachTo(h, self);
                if (null != host)
                {
                    ((Session2) host).getUserManager().indexRole(this, tkt);
                }
                onEvent(host, 3, 4, tkt);
                update();
        }
	
        /**
         * The ticket's key is dropped from the user manager's maps unless it is the root item.
         * update runs only when the removed ticket was the primary or the stored ticket.
         */
        public void              removeTicket(ExpiringRecord adTckObj){

                Ticket tkt = (Ticket) adTckObj;
                tkt.attachTo(null,null);
                tickets.removeElement(tkt);
                if(null!=host){
                    UserManager hSesUser = ((Session2)host).getUserManager();

                    if (tkt != hSesUser.rootItem)
                    {
                        String key = tkt.key;
                        if(null!=key){
                            hSesUser.itemsByKey.remove(key);
                            hSesUser.roleByName.remove(key);
                        }
                    }
                }
                onEvent(host, 3, 8, tkt);

                if ( tkt == primaryTicket || tkt == storedTicket)
                {
                        update();
                }
        }
}
