/*
 * Keeps the local list of tickets and two lookups into it, by ticket id and by invite code, and
 * reconciles them with ticket snapshots from the server. registerTicket and removeTicket keep the
 * list, both maps, the observer, the location holder and the host events in step. applyHistorySync
 * restores the list on its first call and merges, drops and fetches tickets on later calls.
 * onRefresh sorts the list with TicketComparator, and isTicketReady, updateStates, notifyListeners
 * and the later sync walk rely on that order by reading the first entry or stopping early.
 * History, create, append and visibility requests all go out through the BatchSyncManager queue.
 */
package app.sync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import app.core.Event;
import app.core.EventSource;
import app.core.Invite;
import app.core.ItemVersion;

import app.core.Ticket;
import app.device.ContactPhotoLoader;
import app.device.EnumerableList;
import app.device.BitmapEncoder;
import app.device.ContextHolder;
import app.device.PreferenceStore;
import app.device.SharedPreferenceStore;
import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.provider.uri.ActivityUris;
import app.provider.uri.LocationUris;
import app.location.api.Position;
import app.location.api.RuleFilter;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HistoryManager implements Connection
{
   public PreferenceStore prefs;

   public XoaManager ticketObserver;

   public DeleteAfterComplete locationHolder;

   public TicketProtocol ticketBuilder;

   /**
    * Collects tickets of one minute or less that wait for a single position; filled by
    * applyTicketUpdate.
    */
   public LocationCounter locationCounter;

   public MapHost host;

   public Listener settings;

   public TicketView handler;

   public ServerClock clock;

   /**
    * Supplies the cached tickets used on the first restore, the last check time for requestHistory
    * and the pendingMs deadline read by isTicketReady.
    */
   public ExpirationTracker timeState = new ExpirationTracker();

   /**
    * Set by the first applyHistorySync; until then onRefresh does nothing and applyHistorySync
    * takes its restore path.
    */
   public boolean restored = false;

   /**
    * Re-sorted with comparator by each onRefresh once restored; several loops here stop at the
    * first entry that fails a test, which depends on that order.
    */
   public SortableVector<Ticket> tickets = new SortableVector<>();

   /**
    * Filled by registerTicket and applyTicketUpdate, emptied of an id by removeTicket.
    */
   public SynchronizedMap<String, Ticket> ticketsById = new SynchronizedMap<>();

   /**
    * Maps each invite code of a ticket's records to that ticket; a code put for two tickets keeps
    * only the last one.
    */
   public SynchronizedMap<String, Ticket> ticketsByTag = new SynchronizedMap<>();

   public long ptRtPeriod = 0L;

   /**
    * End time of the first ticket after sorting, persisted by saveLatestExpireTime and used by
    * requestHistory as an upper bound for since.
    */
   public long latestExpireTime = 0L;

   public SortableVector<String> pendingIds = new SortableVector<>();

   /**
    * While true, notifyListeners sends nothing, yet registerTicket still sends its event before
    * restore.
    */
   public boolean fullHistoryPending = true;

   /**
    * When set, createTicket also posts a retry of its create request after retryDelayMs
    * milliseconds.
    */
   public boolean scheduleEnabled = false;

   public int retryDelayMs = 60000;

   /**
    * Selects the test in isTicketActive: 0 compares end time with now, any other value checks the
    * state mask.
    */
   public int mode = 0;

   public Comparator<Ticket> comparator = new TicketComparator();

   public boolean updating = false;

   /**
    * isTicketReady with visibility required.
    */
   public boolean hasReadyTicket(boolean ignoreValidity)
   {
      return this.isTicketReady(ignoreValidity, true);
   }

   public Ticket getTicketById(String id)
   {
      // An id for which StringUtils.isEmpty is true returns null without a map lookup.
      return StringUtils.isEmpty(id)?null:this.ticketsById.get(id);
   }

   /**
    * Walks the sorted list updating each ticket's state for now, and stops at the first ticket in
    * state 64, leaving it and later tickets as they were. A ticket that has ended yet is still in
    * state 16 after its update is only logged.
    */
   public void updateStates(long now)
   {
      int count = this.tickets.size();

      for(int index = 0; index < count; ++index)
      {
         app.sync.Ticket entry = (app.sync.Ticket)this.tickets.elementAt(index);
         if(64 == entry.state)
         {
            break;
         }

         app.sync.Ticket ticket = entry;
         ticket.updateStateAt(now);
         if(ticket.endTime < now && 16 == ticket.state)
         {
            Log2.log(4, "[HistoryManager.updateState] Invalid ticket state");
         }
      }

   }

   /**
    * Does nothing before restore. Once restored and with a host, it sorts the tickets, persists
    * the first ticket's end time or 0 for an empty list, and sends event flag 262144 to the host.
    */
   @Override
   public void onRefresh()
   {
      if(!this.updating)
      {
         this.updating = this.restored;
         if(this.updating && this.host != null)
         {
            if(this.updating)
            {
               this.updating = false;
               this.tickets.sort(this.comparator);
               long expireTime = 0L;
               if(this.tickets.size() > 0)
               {
                  expireTime = ((app.sync.Ticket)this.tickets.elementAt(0)).endTime;
               }

               this.saveLatestExpireTime(expireTime);
            }

            this.host.onEvent(this.host, 1, 262144, (Object)null);
         }
      }

   }

   /**
    * Returns true at once when the first ticket passes isTicketActive and, unless waived by the
    * flags, is valid and visible. Otherwise the result is true only while timeState.pendingMs is
    * later than now: pendingMs 5000 at now 4000 gives true, at now 5000 false. Only the first
    * ticket is checked, so this relies on the sorted order.
    */
   public boolean isTicketReady(boolean ignoreValidity, boolean requireVisible)
   {
      boolean ready = true;
      long now = this.clock.serverTime();
      int count = this.tickets.size();
      if(count > 0)
      {
         Ticket first = this.tickets.elementAt(0);
         if(this.isTicketActive(first, now) && (ignoreValidity || ((app.sync.Ticket)first).valid) && (!requireVisible || ((app.sync.Ticket)first).isVisible()))
         {
            return true;
         }
      }

      if(this.timeState.pendingMs <= now)
      {
         ready = false;
      }

      return ready;
   }

   /**
    * Sets the host's sync step to 2, picks the since time and queues a TicketListRequest.
    */
   public final void requestHistory(boolean sinceLastCheck)
   {
      ((Session2)this.host).syncStep = 2;
      long since;
      // Without sinceLastCheck, since is the earlier of four hours before server time and
      // latestExpireTime; a latestExpireTime of 0 therefore gives 0.
      if(sinceLastCheck)
      {
         long lastStart = ((Session2)this.host).getHistoryLookback();
         since = this.timeState.lastCheck;
         // Without a previous check, since becomes the server time minus the history lookback, or 0 when
         // the lookback is -1.
         if(0L == since)
         {
            if(-1L == lastStart)
            {
               since = 0L;
            }
            else
            {
               since = this.clock.serverTime() - lastStart;
            }
         }
      }
      else
      {
         // look back at least four hours
         since = Math.min(this.clock.serverTime() - 14400000L, this.latestExpireTime);
      }

      boolean forceRefresh;
      // Force refresh is on whenever sinceLastCheck is set or the config asks for it.
      if(((Session2)this.host).config.isForceRefresh() || sinceLastCheck)
      {
         forceRefresh = true;
      }
      else
      {
         forceRefresh = false;
      }

      TicketListRequest request = new TicketListRequest(this.host, forceRefresh, since);
      ((BatchSyncManager)this.handler).enqueue(request, false, true);
   }

   /**
    * Sends each ticket to listener with flag 32768 in sorted order, stopping at the first ticket
    * whose state has no bit of mask 18. Nothing is sent before restore, while full history is
    * pending, or without a host.
    */
   public void notifyListeners(Event listener)
   {
      if(this.restored && !this.fullHistoryPending && this.host != null)
      {
         int count = this.tickets.size();

         for(int index = 0; index < count; ++index)
         {
            Ticket ticket = this.tickets.elementAt(index);
            if((((app.sync.Ticket)ticket).state & 18) == 0)
            {
               return;
            }

            listener.onEvent(this.host, 1, 32768, ticket);
         }

      }
   }

   public final Ticket findTicketById(String id)
   {
      return this.ticketsById.get(id);
   }

   /**
    * The tag is normalized by IdParser first; one that normalizes to null gives null.
    */
   public Ticket getTicketByTag(String tag)
   {
      tag = IdParser.normalize(tag);
      return tag == null?null:this.ticketsByTag.get(tag);
   }

   @Override
   public void onInviteAdded(Ticket ticket, Invite invite)
   {
      String code = ((ShareTarget)invite).code;
      if(code != null)
      {
         this.ticketsByTag.put(code, ticket);
      }

   }

   @Override
   public void onInviteRemoved(Ticket ticket, Invite invite)
   {
      String code = ((ShareTarget)invite).code;
      if(code != null)
      {
         this.ticketsByTag.remove(code);
      }

   }

   /**
    * In mode 0 a ticket is active while its end time is after now, so an end of 5000 at now 5000
    * is not active. In any other mode the end time is ignored and the ticket is active while its
    * state has a bit of mask 18.
    */
   public boolean isTicketActive(Ticket ticket, long now)
   {
      boolean active = true;
      boolean result;
      if(this.mode == 0)
      {
         if(((app.sync.Ticket)ticket).endTime <= now)
         {
            result = false;
         }
         else
         {
            result = active;
         }
      }
      else if((((app.sync.Ticket)ticket).state & 18) == 0)
      {
         result = false;
      }
      else
      {
         result = active;
      }

      return result;
   }

   /**
    * The field and the stored preference are set together so they agree on the next start.
    */
   public final void saveLatestExpireTime(long expireTime)
   {
      this.latestExpireTime = expireTime;
      PreferenceStore store = this.prefs;
      StringUtils.checkKey("latest_expire_time_v2");
      ((SharedPreferenceStore)store).putLong("latest_expire_time_v2", this.latestExpireTime);
   }

   /**
    * Same pattern as saveLatestExpireTime, but stored in the config's store under g.ptRtPrd.
    */
   public final void savePtRtPeriod(long period)
   {
      this.ptRtPeriod = period;
      RuleFilter store = ((AppConfig)this.settings).store;
      StringUtils.checkKey("g.ptRtPrd");
      ((JsonValue)store).putLong("g.ptRtPrd", this.ptRtPeriod);
   }

   /**
    * On later calls, walks the sorted list: a ticket whose id is in the snapshot is merged and
    * taken out of the snapshot, a ticket missing from it is removed locally, and tickets without
    * an id are skipped. Records left in the snapshot are new; those not marked valid are
    * registered and a TicketFetch is queued for each. The first call instead restores from the
    * cache and the snapshot.
    */
   public void applyHistorySync(SnapshotState snapshot, boolean notifyChanges)
   {
      boolean wasRestored = this.restored;
      if(wasRestored)
      {
         int count = this.tickets.size();

         for(int index = 0; index < count; ++index)
         {
            app.sync.Ticket entry = (app.sync.Ticket)this.tickets.elementAt(index);
            app.sync.Ticket ticket = entry;
            String id = ticket.ticketId;
            if(!StringUtils.isEmpty(id))
            {
               // The walk stops here, leaving this ticket and every later one untouched.
               if(ticket.endTime < snapshot.cutoff)
               {
                  break;
               }

               app.sync.Ticket update = (app.sync.Ticket)snapshot.recordsByKey.get(id);
               if(update != null)
               {
                  ticket.mergeFrom(update, this.host, notifyChanges, notifyChanges);
                  snapshot.recordsByKey.remove(id);
               }
               else
               {
                  this.removeTicket(entry);
                  // removeTicket shifts later elements down, so index and count step back to visit
                  // the element now at this index.
                  --index;
                  --count;
               }
            }
         }

         Enumeration<String> ids = snapshot.recordsByKey.keys();

         while(ids.hasMoreElements())
         {
            String id = ids.nextElement();
            app.sync.Ticket added = (app.sync.Ticket)snapshot.recordsByKey.get(id);
            if(!added.valid)
            {
               this.registerTicket(added, true);
               TicketProtocol protocol = this.ticketBuilder;
               BatchSyncManager queue = protocol.queue;
               TicketFetch request = new TicketFetch(protocol.context, added, false);
               ((BatchSyncManager)queue).enqueue(request, false, true);
            }
         }

         ((Session2)this.host).refreshState();
      }
      else
      {
         ((Session2)this.host).getHeartbeat();
         Enumeration<ExpiringRecord> cached = this.timeState.items.elements();

         while(cached.hasMoreElements())
         {
            // Cached tickets are registered first and without events, so snapshot records with the
            // same id merge into them instead of being added again.
            this.registerTicket((app.sync.Ticket)cached.nextElement(), false);
         }

         Enumeration<ExpiringRecord> received = snapshot.records.elements();

         while(received.hasMoreElements())
         {
            app.sync.Ticket entry = (app.sync.Ticket)received.nextElement();
            app.sync.Ticket ticket = entry;
            app.sync.Ticket existing = (app.sync.Ticket)this.findTicketById(ticket.ticketId);
            if(existing == null)
            {
               this.registerTicket(entry, true);
            }
            else
            {
               existing.mergeFrom(entry, this.host, false, false);
            }

            if(ticket.isActive())
            {
               ticket.updateDeadline();
            }
         }

         this.restored = true;
      }

      // A ptRtPeriod of zero or less in the snapshot keeps the stored value.
      if(snapshot.ptRtPeriod > 0L)
      {
         this.savePtRtPeriod(snapshot.ptRtPeriod);
      }

      // Sorting here means the readiness check below sees the new order.
      this.onRefresh();
      // The rest runs only on the first sync.
      if(!wasRestored)
      {
         TicketSync user = (TicketSync)((Session2)this.host).getUserManager().localUser;
         boolean noProfile;
         if(StringUtils.isEmpty(user.nickname) && ((ImageRequest)user.avatar).key == null)
         {
            noProfile = true;
         }
         else
         {
            noProfile = false;
         }

         // fill an empty profile from the device owner's contact card
         if(noProfile && ((JsonValue)((Session2)this.host).config.store).getBoolean("g.initProf"))
         {
            Context context = ((Session2)this.host).contextHolder.context;
            try
            {
               int sdkInt = Build.VERSION.SDK_INT;
               // The profile classes are looked up by reflection; any Throwable is swallowed and
               // the content URIs keep whatever they held before.
               Class<?> profileClass = Class.forName("android.provider.ContactsContract$Profile");
               Class<?> displayPhotoClass = Class.forName("android.provider.ContactsContract$DisplayPhoto");
               ActivityUris.contentUri = (Uri)profileClass.getField("CONTENT_URI").get(null);
               LocationUris.contentUri = (Uri)displayPhotoClass.getField("CONTENT_URI").get(null);
            }
            catch(Throwable error)
            {
            }

            Uri profileUri = ActivityUris.contentUri;
            String displayName = null;
            BitmapEncoder photo = null;
            boolean loaded = false;
            if(profileUri != null)
            {
               Cursor cursor = null;
               try
               {
                  // Without READ_CONTACTS the cursor stays null and nothing is loaded.
                  if(ContextHolder.hasPermission(context, "android.permission.READ_CONTACTS"))
                  {
                     cursor = context.getContentResolver().query(profileUri, null, null, null, null);
                     if(cursor != null)
                     {
                        cursor.moveToFirst();
                     }
                  }
               }
               catch(Throwable error)
               {
                  cursor = null;
               }

               if(cursor != null)
               {
                  try
                  {
                     int columnIndex = cursor.getColumnIndex("display_name");
                     if(columnIndex >= 0)
                     {
                        displayName = cursor.getString(columnIndex);
                        if(StringUtils.isEmpty(displayName))
                        {
                           displayName = null;
                        }
                     }
                     else
                     {
                        displayName = null;
                     }

                     try
                     {
                        photo = ContactPhotoLoader.loadPhoto(context, cursor);
                     }
                     catch(Throwable error)
                     {
                     }
                  }
                  catch(Throwable error)
                  {
                     displayName = null;
                  }

                  try
                  {
                     cursor.close();
                     // loaded is set after the cursor closes, so a failure while reading the row
                     // still loads with a null name, while a failure in close loads nothing.
                     loaded = true;
                  }
                  catch(Throwable error)
                  {
                  }
               }
            }

            if(loaded)
            {
               new ImageLoader().load(this.host, displayName, null, photo);
            }
         }

         // With no tickets, tracking is turned off; otherwise pending items are flushed when a
         // ready ticket exists. Flag 32 is added to the job queue either way.
         this.timeState.markDelivered(this.tickets);
         if(this.tickets.size() == 0)
         {
            ((AppConfig)this.settings).setTrackingActive(false);
         }
         else if(this.isTicketReady(false, true))
         {
            this.ticketBuilder.flushPending();
         }

         BatchSyncManager queue = ((Session2)this.host).jobQueue;
         queue.addFlags(32);
      }

   }

   /**
    * Only a ticket without an id that is not yet in the list is created; anything else returns
    * false. Each record is labeled with the session's storage key when one is set, then the ticket
    * is started at server time, set to state 2, registered, and sent as a TicketCreateRequest.
    */
   public boolean createTicket(Ticket newTicket)
   {
      boolean created = false;
      if(newTicket != null)
      {
         app.sync.Ticket ticket = (app.sync.Ticket)newTicket;
         if(StringUtils.isEmpty(ticket.ticketId) && !this.tickets.contains(newTicket))
         {
            String sessionId = ((Session2)this.host).storageKey;
            if(!StringUtils.isEmpty(sessionId))
            {
               Vector records = ticket.records;
               int count = records.size();

               for(int index = 0; index < count; ++index)
               {
                  ((ShareTarget)records.elementAt(index)).setLabel(sessionId);
               }
            }

            long now = this.clock.serverTime();
            ticket.setStartTime(now);
            // Example: server time 1000000 and duration 3600000 give an event time of 4600000.
            ticket.setEventTime(now + ticket.duration, true);
            ticket.setState(2);
            this.registerTicket(ticket, true);
            CompositeSource presence = ((Session2)this.host).getLocationManager();
            boolean foreground = ((Session2)this.host).active;
            ((LocationManager2)presence).refreshProfile(foreground);
            TicketCreateRequest request = new TicketCreateRequest(this.host, ticket);
            ((BatchSyncManager)this.handler).enqueue(request, false, true);
            if(this.scheduleEnabled)
            {
               int delay = this.retryDelayMs;
               BatchSyncManager queue = (BatchSyncManager)this.handler;
               TaskScheduler scheduler = ((Session2)queue.owner).taskScheduler;
               // The retry carries the queue's current token together with the request.
               BatchSyncManager.RetryTask retry = new BatchSyncManager.RetryTask(queue.currentToken(), request);
               scheduler.postDelayed(retry, delay);
            }

            ((AppConfig)this.settings).setTrackingActive(true);
            created = true;
         }
      }

      return created;
   }

   /**
    * Gathers the ticket's message, destination, ETA, route and travel mode, plus each entry in
    * updates, into one append request stamped with the ticket's start time. Each update is also
    * stored on the ticket through putItem. Afterwards it starts ownership or location work,
    * replies to each record, indexes the ticket by id and notifies the ticket itself.
    */
   public void applyTicketUpdate(ExpiringRecord entry, long duration, SynchronizedMap<Long, SynchronizedMap<String, TicketEntry>> updates)
   {
      app.sync.Ticket ticket = (app.sync.Ticket)entry;
      // A changed duration restarts the ticket before startTime is read below.
      if(ticket.duration != duration)
      {
         ticket.startTicket(duration, null, null);
      }

      JsonValue changes = new JsonValue(1);
      long startTime = ticket.startTime;
      String message = ticket.message;
      if(!StringUtils.isEmpty(message))
      {
         changes.addElement(this.ticketBuilder.buildMessage(startTime, message));
      }

      ItemVersion destination = ticket.destination;
      if(destination != null)
      {
         changes.addElement(this.ticketBuilder.buildDestination(startTime, destination));
      }

      long etaTime = ticket.etaTime;
      if(0L != etaTime)
      {
         changes.addElement(this.ticketBuilder.buildEta(startTime, ticket.etaTimestamp, etaTime));
      }

      UserSession route = ticket.route;
      if(route != null)
      {
         changes.addElement(this.ticketBuilder.buildRoute(startTime, route));
      }

      TravelMode transitMode = ticket.transitMode;
      if(transitMode != null)
      {
         changes.addElement(this.ticketBuilder.buildTravelMode(startTime, transitMode));
      }

      Enumeration<Long> keys = updates.keys();

      while(keys.hasMoreElements())
      {
         Long key = keys.nextElement();
         Hashtable<String, TicketEntry> entries = updates.get(key);
         Enumeration<String> names = entries.keys();

         while(names.hasMoreElements())
         {
            String name = names.nextElement();
            TicketEntry update = (TicketEntry)entries.get(name);
            long pid = update.pid;
            String updateName = update.name;
            RuleFilter value = update.value;
            ticket.putItem(new TicketEntry(startTime, pid, updateName, value));
            // A visibility entry under key 0 goes out as its own SetVisibilityRequest instead of
            // joining the append.
            if(key.longValue() == 0L && StringUtils.equal(name, "visibility"))
            {
               TicketProtocol protocol = this.ticketBuilder;
               RuleFilter visibility = update.value;
               BatchSyncManager queue = protocol.queue;
               MapHost context = protocol.context;
               SetVisibilityRequest request = new SetVisibilityRequest(context, entry, visibility);
               ((BatchSyncManager)queue).enqueue(request, false, true);
            }
            else
            {
               RuleFilter envelope = this.ticketBuilder.buildPacket(startTime, key.longValue(), name, update.value);
               Vector values = changes.elements;
               if(values != null)
               {
                  values.addElement(envelope);
               }
            }
         }
      }

      // No append request is queued when nothing was collected.
      if(changes.size() > 0)
      {
         TicketAppendRequest request = new TicketAppendRequest(this.host, ticket.ticketId, changes);
         ((BatchSyncManager)this.handler).enqueue(request, false, false);
      }

      String tag = ticket.tag;
      RuleFilter extras;
      // A ticket with both a tag and extras gets a SetOwnershipJob and skips the location step
      // below.
      if(tag != null && (extras = ticket.extras) != null)
      {
         SetOwnershipJob job = new SetOwnershipJob(this.host, entry, tag, extras);
         ((BatchSyncManager)this.handler).enqueue(job, false, true);
      }
      else
      {
         // Tickets of one minute or less join the location counter so one position is sent once
         // known; longer ones resume the location manager. Only the first pending ticket adds the
         // counter as a listener and raises pendingCount, and the location state is updated when
         // that count reaches 1.
         if(60000L >= ticket.getDuration())
         {
            LocationCounter counter = this.locationCounter;
            if(counter.host != null)
            {
               counter.pendingTickets.addElement(entry);
               if(counter.pendingTickets.size() == 1)
               {
                  counter.host.addListener(counter);
                  LocationManager2 presence = ((Session2)counter.host).getLocationManager();
                  presence.pendingCount++;
                  if(1 == presence.pendingCount)
                  {
                     MapHost presenceHost = presence.owner;
                     if(presenceHost != null)
                     {
                        ((Session2)presenceHost).updateLocationState();
                     }
                  }

                  Log2.log(1, new StringBuilder().append("[LocationManager.startLocation] Counter: ").append(Long.toString(presence.pendingCount)).toString());
               }
            }
         }
         else
         {
            ((Session2)this.host).getLocationManager().resume();
         }

         this.ticketBuilder.flushPending();
      }

      Vector records = ticket.records;

      for(int index = 0; index < records.size(); ++index)
      {
         InviteContext invite = (InviteContext)records.elementAt(index);
         // A reply is sent for every record of the ticket.
         this.ticketBuilder.sendReply(entry, invite);
      }

      String id = ticket.ticketId;
      if(id != null)
      {
         this.ticketsById.put(id, entry);
      }

      // Finally the ticket is sent an event of type 4 with flag 1, with itself as data.
      entry.onEvent(this.host, 4, 1, entry);
   }

   /**
    * Adds the ticket to the list and both lookups, attaches it to the host with this manager,
    * passes it to the observer and the location holder, then re-sorts through onRefresh. The host
    * gets flag 32768 only when notify is set and the manager is restored or full history is still
    * pending. The list itself is not checked for duplicates.
    */
   public final void registerTicket(ExpiringRecord entry, boolean notify)
   {
      this.tickets.addElement(entry);
      String id = ((app.sync.Ticket)entry).ticketId;
      if(id != null)
      {
         this.ticketsById.put(id, entry);
      }

      app.sync.Ticket ticket = (app.sync.Ticket)entry;
      Vector records = ticket.records;
      int count = records.size();

      for(int index = 0; index < count; ++index)
      {
         String code = ((ShareTarget)records.elementAt(index)).code;
         if(code != null)
         {
            this.ticketsByTag.put(code, entry);
         }
      }

      MapHost owner = this.host;
      StringUtils.requireNonNull(this);
      ticket.attachTo(owner, this);
      this.ticketObserver.ticketArrived(entry);
      this.locationHolder.register(entry);
      this.onRefresh();
      if(notify && (this.restored || this.fullHistoryPending))
      {
         MapHost target = this.host;
         target.onEvent(target, 1, 32768, entry);
      }

   }

   /**
    * Reverses registerTicket: detaches the ticket from the observer, the location holder and the
    * host, removes it from the list and both maps, and sends flag 65536. The list is not re-sorted
    * here.
    */
   public void removeTicket(ExpiringRecord entry)
   {
      XoaManager observer = this.ticketObserver;
      observer.detachRequest(entry);
      StringUtils.requireNonNull(observer);
      entry.removeListener(observer);
      this.locationHolder.unregister(entry);
      app.sync.Ticket ticket = (app.sync.Ticket)entry;
      ticket.attachTo(null, null);
      this.tickets.removeElement(entry);
      String id = ticket.ticketId;
      if(id != null)
      {
         this.ticketsById.remove(id);
      }

      Vector records = ticket.records;
      int count = records.size();

      for(int index = 0; index < count; ++index)
      {
         String code = ((ShareTarget)records.elementAt(index)).code;
         if(code != null)
         {
            this.ticketsByTag.remove(code);
         }
      }

      MapHost target = this.host;
      target.onEvent(target, 1, 65536, entry);
   }

   // Active tickets first, then valid, then visible, then latest end time
   public static class TicketComparator implements TicketOrder
   {
      @Override
      public int compare(Ticket first, Ticket second)
      {
         byte leftActive = 0;
         app.sync.Ticket left = (app.sync.Ticket)first;
         if((left.state & 18) != 0)
         {
            leftActive = 1;
         }

         app.sync.Ticket right = (app.sync.Ticket)second;
         int rightActive;
         if((right.state & 18) != 0)
         {
            rightActive = 1;
         }
         else
         {
            rightActive = 0;
         }

         // When exactly one side has a bit of mask 18, that side sorts first.
         if(leftActive != rightActive)
         {
            if(leftActive == 0)
            {
               return 1;
            }
         }
         else
         {
            // Validity and visibility only break ties between two tickets that both pass the state
            // test; other pairs go straight to end time.
            if(leftActive != 0)
            {
               boolean leftValid = left.valid;
               boolean rightValid = right.valid;
               if(leftValid != rightValid)
               {
                  if(leftValid)
                  {
                     return -1;
                  }

                  return 1;
               }

               boolean leftVisible = left.isVisible();
               boolean rightVisible = right.isVisible();
               if(leftVisible != rightVisible)
               {
                  if(leftVisible)
                  {
                     return -1;
                  }

                  return 1;
               }
            }

            // Example: end times 5000 and 3000 give -1, so the 5000 ticket comes first; equal end
            // times give 0.
            long leftEnd = left.endTime;
            long rightEnd = right.endTime;
            if(leftEnd <= rightEnd)
            {
               if(leftEnd < rightEnd)
               {
                  return 1;
               }

               return 0;
            }
         }

         return -1;
      }
   }

   public interface TicketOrder extends Comparator<Ticket>
   {
   }

   // Sends the current position for short tickets once a position update arrives
   public static class LocationCounter implements Event
   {
      public MapHost host;

      /**
       * Tickets waiting for a position; emptied by release.
       */
      public SortableVector<ExpiringRecord> pendingTickets;

      public LocationCounter(MapHost host)
      {
         this.host = host;
         this.pendingTickets = new SortableVector<>();
      }

      @Override
      public void onEvent(EventSource source, int type, int flags, Object data)
      {
         boolean handled = true;
         // Reacts only to type 1 events with flag 0x100. Without a known position, or with
         // location sharing off, the tickets stay pending and the listener stays registered.
         if(1 == type && (flags & 0x100) != 0)
         {
            Position position = ((TicketSync)((Session2)this.host).getUserManager().localUser).location;
            if(position != null && ((Session2)this.host).config.isShareLocation())
            {
               for(ExpiringRecord ticket : this.pendingTickets)
               {
                  // Each ticket gets its own clone of the position, stamped with that ticket's
                  // start time and sent as a one-entry AppendLocationRequest.
                  DistanceCalculator copy = (DistanceCalculator)((DistanceCalculator)position).clone();
                  long startTime = ((app.sync.Ticket)ticket).startTime;
                  copy.setTimestamp(startTime);
                  EnumerableList<Position> positions = new EnumerableList<>();
                  positions.addLast(copy);
                  MapHost owner = this.host;
                  BatchSyncManager queue = ((Session2)owner).jobQueue;
                  AppendLocationRequest request = new AppendLocationRequest(owner, ticket, positions);
                  ((BatchSyncManager)queue).enqueue(request, false, false);
                  ((Session2)this.host).getMessageDispatcher().flushPending();
               }

               ((Session2)this.host).jobQueue.flush();
            }
            else
            {
               handled = false;
            }

            if(handled)
            {
               this.release();
            }
         }
      }

      /**
       * Removes the listener and lowers pendingCount by one, never below zero, updating the
       * location state when it reaches zero, then empties the list. With no host or no pending
       * tickets it does nothing, so a second call has no effect.
       */
      public void release()
      {
         if(this.host != null)
         {
            Vector pending = this.pendingTickets;
            if(pending != null && pending.size() > 0)
            {
               EventSource source = this.host;
               StringUtils.requireNonNull(this);
               source.removeListener(this);
               LocationManager2 presence = ((Session2)this.host).getLocationManager();
               int activeCount = presence.pendingCount;
               if(activeCount != 0)
               {
                  presence.pendingCount = activeCount - 1;
                  if(presence.pendingCount == 0)
                  {
                     MapHost presenceHost = presence.owner;
                     if(presenceHost != null)
                     {
                        ((Session2)presenceHost).updateLocationState();
                     }
                  }

                  Log2.log(1, new StringBuilder().append("[LocationManager.stopLocation] Counter: ").append(String.valueOf(presence.pendingCount)).toString());
               }

               this.pendingTickets.removeAllElements();
            }
         }
      }
   }

   /**
    * Runs the first sync from cached data by applying an empty SnapshotState to the history
    * manager. It then sends any flags gathered in the job queue to its owner as one event and
    * resets them. Nothing happens until the session is ready.
    */
   public static class RestoreTask implements Runnable
   {
      public MapHost host;

      public RestoreTask(MapHost host)
      {
         this.host = host;
      }

      @Override
      public void run()
      {
         Session2 session = (Session2)this.host;
         if(!session.ready)
         {
            return;
         }

         Connection connection = session.getHistoryManager();
         SnapshotState snapshot = new SnapshotState();
         ((HistoryManager)connection).applyHistorySync(snapshot, false);
         BatchSyncManager queue = ((Session2)this.host).jobQueue;
         int flags = queue.pendingFlags;
         if(0 != flags)
         {
            MapHost owner = queue.owner;
            owner.onEvent(owner, 1, flags, (Object)null);
            queue.pendingFlags = 0;
         }

      }
   }
}
