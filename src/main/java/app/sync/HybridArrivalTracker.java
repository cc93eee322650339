/*
 * Arms and disarms per-ticket triggers on the session's TriggersManager, and reports arrival when
 * a ticket's timeout trigger fires. handleResponse sets the timeout and turns on the geo and ETA
 * mechanisms. attachListener creates the maps and registers a handler with the trigger source.
 * Both must run before submit, which arms the phase-1 geo and ETA triggers. When a phase-1 trigger
 * fires, the handler arms the matching phase-2 trigger and, once per ticket, a timeout. When a
 * phase-2 trigger fires, cancelTicket drops tracking and re-arms phase 1. ticketsByEvent maps
 * every armed trigger back to its ticket, and three maps give each ticket its current trigger of
 * each kind.
 */
package app.sync;

import app.device.SortableVector;
import app.device.StringUtils;
import app.device.SynchronizedMap;
import app.location.api.Coordinates;
import app.location.api.Position;
import app.location.api.RuleFilter;
import app.core.Event;
import app.core.EventSource;
import app.core.Ticket;
import app.core.Trigger;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Detects the arrival of tickets from geo, ETA and timeout triggers.
 */
public class HybridArrivalTracker implements Transport {
	public MapHost host;
	public Syncable ticketProvider;
	public TicketEventHandler eventHandler;
	public ArrivalListener listener;
	/**
	 * Relative delay added to the server time to get the absolute timeout deadline in
	 * addCancelTickets; stays 0 until handleResponse reads "timeout".
	 */
	public long timeoutMillis = 0;
	/**
	 * Radii and ETA values for the phase-1 (init) and phase-2 (cancel) triggers; they are only
	 * read when the matching enabled flag is set.
	 */
	public long initRadius;
	public long cancelRadius;
	public long initEta;
	public long cancelEta;
	public boolean geoEnabled = false; // Do we use geo trigger mechanism?
	public boolean etaEnabled = false; // Do we use eta trigger mechanism?
	/**
	 * Reverse index from each armed trigger to its ticket; the handler resolves fired triggers
	 * through it, and flush enumerates tracked tickets from its keys.
	 */
	public SynchronizedMap<Trigger, Ticket> ticketsByEvent;
	/**
	 * Per-ticket handles, one of each kind; a put replaces the ticket's earlier entry in that map.
	 */
	public SynchronizedMap<Ticket, GeoTrigger> geoTickets;
	public SynchronizedMap<Ticket, TimedItem> timeoutTickets;
	public SynchronizedMap<Ticket, TicketStatusRecord> etaTickets;

	@Override
    public void attachListener(EventSource v) {
		// The maps are created here, so attachListener must run before submit, flush, cancel or
		// any trigger event.
		ticketsByEvent = new SynchronizedMap<Trigger, Ticket>();
		geoTickets = new SynchronizedMap<Ticket, GeoTrigger>();
		timeoutTickets = new SynchronizedMap<Ticket, TimedItem>();
		etaTickets = new SynchronizedMap<Ticket, TicketStatusRecord>();
		host = (MapHost) v;

		Session2 session = (Session2) host;
		Syncable trigger;

		// The trigger source is the session's coordinator, created and started on the first attach
		// to a started session and shared by later attaches.
		if (!session.started) {
			trigger = null;
		} else {
			if (session.coordinator == null) {
				session.coordinator = new TriggersManager();
				session.coordinator.start(session);
			}

			trigger = session.coordinator;
		}

		ticketProvider = trigger;
		eventHandler = new TicketEventHandler();

		TicketEventHandler eventHandler = this.eventHandler;
		Syncable ticketProvider = this.ticketProvider;
		StringUtils.checkNotNull(this);
		HybridArrivalTracker tracker = this;

		// The handler keeps the provider so stop can deregister from the same object, and keeps
		// the tracker so onEvent can reach its maps.
		eventHandler.provider = ticketProvider;
		eventHandler.tracker = tracker;

		ticketProvider.addListener(eventHandler.asListener());
	}

	@Override
    public void cancel(Ticket ticket) {
		removeTickets((ExpiringRecord) ticket);
	}

	@Override
    public void handleResponse(RuleFilter message) {
		StringUtils.checkString("timeout");
		JsonValue item = (JsonValue) message;
		// The timeout is read on every response, but each mechanism is switched on only when both
		// its init and cancel keys are present. The flags are never reset to false here, so a
		// later response lacking the keys keeps an earlier setting.
		timeoutMillis = item.getLong("timeout");

		Hashtable<?, ?> v = item.members;

		// A null members table counts as a missing key.
		if (v == null ? false : v.containsKey("timer_init_radius")) {
			Hashtable<?, ?> v2 = item.members;

			if (v2 == null ? false : v2.containsKey("timer_cancel_radius")) {
				geoEnabled = true;
				initRadius = item.getLong("timer_init_radius");
				cancelRadius = item.getLong("timer_cancel_radius");
			}
		}

		v = item.members;

		if (v == null ? false : v.containsKey("timer_init_eta")) {
			Hashtable<?, ?> v2 = item.members;

			if (v2 == null ? false : v2.containsKey("timer_cancel_eta")) {
				etaEnabled = true;
				initEta = item.getLong("timer_init_eta");
				cancelEta = item.getLong("timer_cancel_eta");
			}
		}
	}

	@Override
    public void stop() {
		// flush reads the maps and the provider, so it must run before they are set to null below.
		flush(); // removes the triggers of all tickets
		listener = null;
		ticketsByEvent = null;
		geoTickets = null;
		timeoutTickets = null;
		etaTickets = null;

		TicketEventHandler eventHandler = this.eventHandler;
		Syncable ticketProvider = eventHandler.provider;
		Event temp = eventHandler.asListener();

		ticketProvider.removeListener(temp);
		this.eventHandler = null;
		host = null;
	}

	@Override
    public void flush() {
		// The tickets are copied out first because removeTickets edits ticketsByEvent, which the
		// enumeration walks. A ticket with several triggers is collected several times; the later
		// calls find no entries and do nothing.
		SortableVector<Ticket> tickets = new SortableVector<Ticket>();
		Enumeration<Trigger> jobEvents = ticketsByEvent.keys();

		while (jobEvents.hasMoreElements()) {
			Trigger eventRecord = jobEvents.nextElement();
			Ticket t = ticketsByEvent.get(eventRecord);

			tickets.addElement(t);
		}

		int ticketsCount = tickets.size();

		for (int i = 0; i < ticketsCount; i++) {
			ExpiringRecord ticket = (ExpiringRecord) tickets.elementAt(i);

			removeTickets(ticket);
		}
	}

	/**
	 * Disarms each kind of trigger the ticket holds and removes it from both indexes. Missing
	 * kinds are skipped, so repeated calls are harmless.
	 */
	public final void removeTickets(ExpiringRecord ticket) {
		TimedItem timeout = timeoutTickets.get(ticket);

		if (timeout != null) {
			((TriggersManager) ticketProvider).removeTrigger(timeout);
			ticketsByEvent.remove(timeout);
			timeoutTickets.remove(ticket);
		}

		GeoTrigger geo = geoTickets.get(ticket);

		if (geo != null) {
			((TriggersManager) ticketProvider).removeTrigger(geo);
			ticketsByEvent.remove(geo);
			geoTickets.remove(ticket);
		}

		TicketStatusRecord eta = etaTickets.get(ticket);

		if (eta != null) {
			((TriggersManager) ticketProvider).removeTrigger(eta);
			ticketsByEvent.remove(eta);
			etaTickets.remove(ticket);
		}
	}

	/**
	 * Runs when a phase-2 trigger fires: transition 1 for geo, 3 for ETA. The timeout is removed
	 * unless the other mechanism is also in phase 2: an ETA with transfers 2, or a geo with mask
	 * 2. The geo and ETA entries are then dropped whatever their phase, and addTickets re-arms
	 * phase 1. A kept timeout goes on running, and its deadline is not reset later, since
	 * addCancelTickets only creates a timeout when none exists.
	 */
	public final void cancelTicket(ExpiringRecord ticket, int transition) {
		TimedItem timeout = null;
		boolean hasRelativeTracking = false;
		timeout = timeoutTickets.get(ticket);

		if (timeout != null) {
			// the timeout stays while the other tracker is already in its cancel phase
			if (transition == 1) {
				TicketStatusRecord eta = etaTickets.get(ticket);

				if (eta != null && eta.transfers == 2) {
					hasRelativeTracking = true;
				}
			} else if (transition == 3) {
				GeoTrigger geo = geoTickets.get(ticket);

				if (geo != null && geo.getMask() == 2) {
					hasRelativeTracking = true;
				}
			}

			if (!hasRelativeTracking) {
				((TriggersManager) ticketProvider).removeTrigger(timeout);
				ticketsByEvent.remove(timeout);
				timeoutTickets.remove(ticket);
			}
		}

		StringUtils.checkString("arrival_detection");
		DiagnosticsReporter diagnosticsReporter = ((Session2) host)
				.diagnostics;

		diagnosticsReporter.addEventWithState((app.sync.Ticket) ticket, "arrival_detection",
				"hybrid_arrival_provider", "tracking_canceled");

		// Reads the map again because the geo entry may be present whether or not the timeout
		// branch above ran.
		GeoTrigger oldGeo = geoTickets.get(ticket);

		if (oldGeo != null) {
			((TriggersManager) ticketProvider).removeTrigger(oldGeo);
			ticketsByEvent.remove(oldGeo);
			geoTickets.remove(ticket);
		}

		TicketStatusRecord oldEta = etaTickets.get(ticket);

		if (oldEta != null) {
			((TriggersManager) ticketProvider).removeTrigger(oldEta);
			ticketsByEvent.remove(oldEta);
			etaTickets.remove(ticket);
		}

		addTickets(ticket);
	}

	@Override
	public void setSession(ArrivalListener listener) {
		this.listener = listener;
	}

	@Override
    public void submit(Ticket activeTicket) {
		addTickets((ExpiringRecord) activeTicket);
	}

	/**
	 * Arms the phase-1 triggers: a geo trigger with mask 1 at the destination with initRadius, and
	 * an ETA record with transfers 1 and initEta. Example: ticket id 42 with both mechanisms on
	 * gives "init_geo_42" and "init_eta_42". With neither enabled nothing is armed, and no timeout
	 * exists yet. Each trigger goes into both maps before it is handed to the manager.
	 */
	public final void addTickets(ExpiringRecord ticket) {
		if (geoEnabled) {
			Coordinates routeDestination = ((app.sync.Ticket) ticket).destination;
			Coordinates loc = new LocationPoint2(routeDestination.latitude(), routeDestination.longitude(), null);
			StringUtils.checkString("init_geo_");
			String itemUuidGeo = "init_geo_" + ((app.sync.Ticket) ticket).ticketId;
			GeoTrigger geoJob = new GeoTrigger(itemUuidGeo, false, null, loc, (double) initRadius,
					1);

			ticketsByEvent.put(geoJob, ticket);
			geoTickets.put(ticket, geoJob);
			((TriggersManager) ticketProvider).addTrigger(geoJob);
		}

		if (etaEnabled) {
			StringUtils.checkString("init_eta_");
			String itemUuidEta = "init_eta_" + ((app.sync.Ticket) ticket).ticketId;
			long initEtaTime = initEta;
			TicketStatusRecord tetJobEta = new TicketStatusRecord(itemUuidEta, false,
					null, initEtaTime, 1, ticket);

			ticketsByEvent.put(tetJobEta, ticket);
			etaTickets.put(ticket, tetJobEta);
			((TriggersManager) ticketProvider).addTrigger(tetJobEta);
		}
	}

	/**
	 * Arms the phase-2 trigger that matches the fired phase-1 kind, logs that tracking started,
	 * and creates the timeout only if the ticket has none. Example: server time 1,000,000 and
	 * timeoutMillis 300,000 give a deadline of 1,300,000, and a second phase-1 trigger firing
	 * later keeps that deadline.
	 */
	public final void addCancelTickets(ExpiringRecord ticket, int transition) {
		if (geoEnabled && transition == 1) {
			// Like the init geo trigger, the cancel geo trigger is centred on the ticket's
			// destination, here with cancelRadius.
			Coordinates routeOrigin = ((app.sync.Ticket) ticket).destination;
			Coordinates loc = new LocationPoint2(routeOrigin.latitude(),
					routeOrigin.longitude(), null);
			StringUtils.checkString("cancel_geo_");
			String itemUuidDeparture = "cancel_geo_" + ((app.sync.Ticket) ticket).ticketId;
			GeoTrigger geoCancelJob = new GeoTrigger(itemUuidDeparture, false, null,
					loc, (double) cancelRadius, 2);

			ticketsByEvent.put(geoCancelJob, ticket);
			geoTickets.put(ticket, geoCancelJob);
			((TriggersManager) ticketProvider).addTrigger(geoCancelJob);

			((Session2) host).diagnostics
					.addEventWithState((app.sync.Ticket) ticket, "arrival_detection", "hybrid_arrival_provider",
							"geo_tracking_started");
		}

		if (etaEnabled && transition == 3) {
			StringUtils.checkString("cancel_eta_");
			String itemUuidEta = "cancel_eta_" + ((app.sync.Ticket) ticket).ticketId;
			long etaCancel = cancelEta;
			TicketStatusRecord tetJobEta = new TicketStatusRecord(itemUuidEta, false,
					null, etaCancel, 2, ticket);

			ticketsByEvent.put(tetJobEta, ticket);
			etaTickets.put(ticket, tetJobEta);
			((TriggersManager) ticketProvider).addTrigger(tetJobEta);

			((Session2) host).diagnostics
					.addEventWithState((app.sync.Ticket) ticket, "arrival_detection", "hybrid_arrival_provider",
							"eta_tracking_started");
		}

		if (timeoutTickets.get(ticket) == null) {
			StringUtils.checkString("timeout_");
			String itemUuidTimeout = "timeout_" + ((app.sync.Ticket) ticket).ticketId;
			long timeoutTime = ((Session2) host).getServerTime() + timeoutMillis;
			TimedItem timeouutJob = new TimedItem(itemUuidTimeout, false,
					null, timeoutTime);

			ticketsByEvent.put(timeouutJob, ticket);
			timeoutTickets.put(ticket, timeouutJob);
			((TriggersManager) ticketProvider).addTrigger(timeouutJob);
		}
	}

	/**
	 * Listens on the trigger source and routes fired triggers back to the tracker.
	 */
	private static class TicketEventHandler implements Event {
		Syncable provider;
		HybridArrivalTracker tracker;

		public Event asListener() {
			StringUtils.checkNotNull(this);
			return this;
		}

		@Override
        public void onEvent(EventSource context, int id, int changes, Object subject) {
			Trigger item;
			int event = 15;

			// Only event id 15 with change bit 4 is handled. A trigger already removed from
			// ticketsByEvent resolves to null and is ignored.
			if ((event == id) && ((changes & 4) != 0)) {
				item = (Trigger) subject;

				HybridArrivalTracker tracker = this.tracker;
				ExpiringRecord ticket = (ExpiringRecord) tracker.ticketsByEvent.get(item);

				if (ticket != null) {
					int itemType = item.getType();

					// From the casts: type 1 is a geo trigger, 2 a timeout, 3 an ETA record. A
					// mask or transfers value of 1 marks phase 1, which moves the ticket to phase
					// 2; a value of 2 marks phase 2, which cancels and restarts tracking.
					switch (itemType) {
						case 1:
							GeoTrigger record = (GeoTrigger) item;

							if (1 == record.getMask()) {
								tracker.addCancelTickets(ticket, 1);
							} else if (2 == record.getMask()) {
								tracker.cancelTicket(ticket, 1);
							}

							break;

						case 2:
							TimedItem timeoutRecord = (TimedItem) item;

							// Arrival is reported only while the ticket still holds a timeout
							// entry. This branch does not remove the timeout or the other
							// triggers.
							if (tracker.timeoutTickets.containsKey(ticket)) {
								int v = Log2.effectiveLevel();

								if (v <= 1) {
									Log2.log(1, "[Ticket arrival triggered] Provider: HybridArrivalProvider ");
								}

								StringUtils.checkString("arrival_detection");
								DiagnosticsReporter eventBus = ((Session2) tracker.host)
										.diagnostics;

								eventBus.addEventWithState((app.sync.Ticket) ticket, "arrival_detection",
										"hybrid_arrival_provider", "arrival_detected");

								if (tracker.listener != null) {
									tracker.listener.onArrival(ticket);
								}
							}

							break;

						case 3:
							TicketStatusRecord eta = (TicketStatusRecord) item;

							if (1 == eta.transfers) {
								tracker.addCancelTickets(ticket, 3);
							} else if (2 == eta.transfers) {
								tracker.cancelTicket(ticket, 3);
							}

							break;

						default:
							break;
					}
				}
			}
		}
	}
}
