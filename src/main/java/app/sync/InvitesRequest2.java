/*
 * Fetches the user's invite view state from the server and merges it into the session. appendTo
 * builds the request path. ResponseState parses the streamed JSON into ShareTarget items, plus an
 * optional location profile, rate settings and a sync time. isReady passes a response whose result
 * is "ok" to applyResponse. That method updates matching invites on tickets the history manager
 * already holds, queues fetches for unknown tickets, advances the sync time and notifies listeners
 * of changed tickets. Viewer lists travel as captured JSON trees: applyFilters attaches them to
 * each parsed item, and syncViewers later merges them into the stored viewer sets.
 */
package app.sync;

import app.device.LocationStatus;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemFilter;
import app.location.api.RuleFilter;
import app.core.Event;
import app.core.EventSource;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonTreeBuilder;
import java.util.Vector;

public class InvitesRequest2 extends BaseRequest {

    /**
     * Parse state for one response. The int passed to each callback is the nesting depth, and
     * message holds the latest key so that a value can be matched to its name. Each depth-4 object
     * is one invite item, built in currentItem between startObject and endObject.
     */
    public static class ResponseState extends ResponseHolder {
        public InviteContext currentItem;
        public boolean includeViewers;
        public SortableVector<InviteContext> items;
        public ProxyStatus location;
        /**
         * Zero means the server sent none; applyResponse then leaves the stored sync time
         * unchanged.
         */
        public long lastRefresh;
        /**
         * Zero means absent; applyResponse copies the rate settings to the job queue only when
         * this is non-zero.
         */
        public int postRate;
        public boolean postRateHigh;
        public int postRateLimit;
        public boolean refreshHistory;
        public JsonTreeBuilder viewerList;
        public JsonTreeBuilder viewingList;

        public ResponseState(boolean includeViewers) {
            this.includeViewers = includeViewers;
            this.items = new SortableVector<>();
            this.lastRefresh = 0;
            this.postRate = 0;
            this.postRateLimit = 0;
            this.postRateHigh = false;
            this.refreshHistory = false;
        }

        /**
         * Usually this only records the key. At depth 2, "loc_profile" creates the location object
         * that depth-3 values fill. When viewers were requested, "viewer_users" or "viewing_users"
         * at depth 4 pushes a JsonTreeBuilder onto the parser, so that subtree goes to the builder
         * rather than to these callbacks.
         */
        @Override
        public boolean onKey(int state, String key) {
            this.message = key;
            if (2 == state) {
                if (this.message.equals("loc_profile")) {
                    this.location = new ProxyStatus();
                }
            } else if (4 == state && this.includeViewers) {
                if (this.message.equals("viewer_users")) {
                    this.viewerList = new JsonTreeBuilder(this.callback, state);
                    ((JsonParser) this.callback).pushContext(this.viewerList);
                } else if (this.message.equals("viewing_users")) {
                    this.viewingList = new JsonTreeBuilder(this.callback, state);
                    ((JsonParser) this.callback).pushContext(this.viewingList);
                }
            }
            return true;
        }

        /**
         * Dispatches on depth. Depth 1 carries only the result, depth 2 the response-wide fields,
         * depth 3 the location profile and depth 4 the current item's fields. Unlisted keys are
         * ignored, and true is always returned so parsing goes on.
         */
        @Override
        public boolean onValue(int state, JsonScanner scanner) {
            if (state != 1) {
                if (state != 2) {
                    if (state != 3) {
                        if (state == 4) {
                            // The string fields id, ticket_id and status are read whatever the
                            // token type; the numeric fields viewers, viewing and last_view are
                            // read only when the scanner's tokenType is 2.
                            if (this.message.equals("id")) {
                                ((ShareTarget) this.currentItem).code = IdParser.normalize(scanner.readStringCopy(true));
                            } else if (this.message.equals("ticket_id")) {
                                ((ShareTarget) this.currentItem).sourceId = scanner.readStringCopy(true);
                            } else if (this.message.equals("status")) {
                                ((ShareTarget) this.currentItem).status = ShareTarget.parseStatus(scanner.readString(true));
                            } else if (scanner.tokenType == 2) {
                                if (this.message.equals("viewers")) {
                                    ((ShareTarget) this.currentItem).rank = (int) scanner.getLong();
                                } else if (this.message.equals("viewing")) {
                                    ((ShareTarget) this.currentItem).priority = (int) scanner.getLong();
                                } else if (this.message.equals("last_view")) {
                                    ((ShareTarget) this.currentItem).updateTime = scanner.getLong();
                                }
                            }
                        }
                    } else if (this.location != null) {
                        // Depth-3 values reach this point only after a loc_profile key has created
                        // location; otherwise they are dropped.
                        if (this.message.equals("profile")) {
                            String value = scanner.readString(true);
                            // Maps the profile name to a slot: viewing gives 3, not_viewing 2,
                            // foreground 1, background 0 and any other name -1, which
                            // applyResponse rejects, so that profile is not stored.
                            this.location.index = value.equals("viewing") ? 3 : value.equals("not_viewing") ? 2 : value.equals("foreground") ? 1 : value.equals("background") ? 0 : -1;
                        } else if (this.message.equals("mode")) {
                            this.location.state = (int) scanner.getLong();
                        } else if (this.message.equals("dist")) {
                            this.location.score = scanner.getDouble();
                        } else if (this.message.equals("accuracy")) {
                            this.location.accuracy = scanner.getDouble();
                        } else if (this.message.equals("activity")) {
                            this.location.setPriority((int) scanner.getLong());
                        } else if (this.message.equals("pause")) {
                            this.location.setEnabled(scanner.booleanValue);
                        } else if (this.message.equals("source")) {
                            this.location.priority = (int) scanner.getLong();
                        } else if (this.message.equals("freq")) {
                            this.location.count = (int) scanner.getLong();
                        } else if (this.message.equals("priority")) {
                            this.location.limit = (int) scanner.getLong();
                        }
                    }
                } else if (this.message.equals("last_refresh")) {
                    // applyResponse turns a non-zero value into the next request's since value.
                    this.lastRefresh = scanner.getLong();
                } else if (this.message.equals("post_rate")) {
                    this.postRate = (int) scanner.getLong();
                } else if (this.message.equals("post_rate_limit")) {
                    this.postRateLimit = (int) scanner.getLong();
                } else if (this.message.equals("post_rate_is_high")) {
                    this.postRateHigh = scanner.booleanValue;
                } else if (this.message.equals("refresh_history")) {
                    this.refreshHistory = scanner.booleanValue;
                } else if (this.message.equals("time")) {
                    this.timestamp = scanner.getLong();
                } else if (this.message.equals("error")) {
                    this.detail = scanner.readStringCopy(true);
                } else if (this.message.equals("error_detail")) {
                    this.hint = scanner.readStringCopy(true);
                }
            } else if (this.message.equals("result")) {
                // Only a result of "ok" lets isReady apply the response.
                this.title = scanner.readStringCopy(true);
            }
            return true;
        }

        @Override
        public boolean startObject(int state) {
            // Each item starts a fresh ShareTarget and forgets the previous item's viewer trees,
            // so a tree captured for one item is never attached to the next.
            if (state == 4) {
                this.currentItem = new ShareTarget();
                this.viewerList = null;
                this.viewingList = null;
            }
            return true;
        }

        @Override
        public boolean endObject(int state) {
            // At depth 1 the parser's current context is popped.
            if (1 == state) {
                ((JsonParser) this.callback).popContext();
            } else if (state == 4) {
                // Attaches the viewer trees captured for this item before it is stored; when
                // viewers were not requested, both are null.
                InvitesRequest2.applyFilters(this.currentItem, this.viewerList, this.viewingList);
                this.viewerList = null;
                this.viewingList = null;
                InviteContext item = this.currentItem;
                // An item that lacks either its ticket id or its own id is dropped, since
                // applyResponse needs both to find the ticket and then the invite.
                if (!(((ShareTarget) item).sourceId == null || ((ShareTarget) item).code == null)) {
                    this.items.addElement(item);
                }
                this.currentItem = null;
            }
            return true;
        }
    }

    public MapHost request4;
    public ResponseState state;
    /**
     * Read once in the constructor, so a later change to lastSyncTime does not alter this
     * request's path.
     */
    public long since;
    public boolean includeViewers;
    /**
     * Copied from the session's showSiblings; when set, it adds siblings=true to the path.
     */
    public boolean ok;

    /**
     * controller must be a Session2, because every setting is read through that cast; a fresh
     * ResponseState becomes the request's parse target.
     */
    public InvitesRequest2(MapHost controller) {
        this.request4 = controller;
        this.ok = ((Session2) this.request4).showSiblings;
        this.includeViewers = ((Session2) this.request4).showViewers;
        this.state = new ResponseState(this.includeViewers);
        this.request = this.state;
        this.since = ((Session2) this.request4).getMessageDispatcher().lastSyncTime;
    }

    /**
     * Returns false without applying anything when the result is not "ok"; otherwise the parsed
     * state is merged into the session before true is returned.
     */
    @Override
    public boolean isReady() {
        if (!this.state.title.equals("ok")) {
            return false;
        }
        applyResponse(this.request4, this.state);
        return true;
    }

    @Override
    public int compareRoute(RouteRequest that) {
        if (that instanceof InvitesRequest2) {
            return 4;
        }
        if (that instanceof AppendLocationRequest) {
            return 3;
        }
        return 0;
    }

    /**
     * Swaps in an empty parse state, so a later attempt does not inherit items, location or error
     * fields from the cancelled response.
     */
    @Override
    public void cancel() {
        this.state = new ResponseState(this.includeViewers);
        this.request = this.state;
    }

    /**
     * Example: since 0 with only viewers enabled gives
     * users/self/invites?only_views=true&since=0&viewers=true, while since 1500 with only siblings
     * enabled gives ...&since=1500&expired=true&siblings=true. expired=true is added only for a
     * non-zero since.
     */
    @Override
    public boolean appendTo(StringBuilder builder) {
        builder.append("users/self/invites?only_views=true&since=");
        builder.append(this.since);
        if (0 != this.since) {
            builder.append("&expired=true");
        }
        if (this.ok) {
            builder.append("&siblings=true");
        }
        if (this.includeViewers) {
            builder.append("&viewers=true");
        }
        return true;
    }

    /**
     * controller must be a Session2. The steps run in this order: location profile, sync time,
     * per-item merge, history refresh, period save, then notifications. Listeners are therefore
     * told only after every item has been merged.
     */
    public static void applyResponse(MapHost controller, ResponseState state) {
        ItemFilter profile;
        if (state.location != null) {
            LocationManager2 manager = ((Session2) controller).getLocationManager();
            // An empty profile list is first seeded with default entries for indexes 0 to 3, so
            // the range check below accepts any known profile slot.
            if (manager.profileList.size() == 0) {
                for (int i = 0; i < 4; i++) {
                    manager.profileList.addElement((ProxyStatus) LocationStatus.createRequest(i));
                }
                manager.updateProfile(true);
            }
            ProxyStatus status = state.location;
            int index = status.index;
            // The -1 from an unknown profile name fails this check, and the parsed profile is
            // discarded. The active profile is replaced, and accuracy recomputed, only when the
            // received slot is the current one and its value differs from the active profile.
            if (index >= 0 && index < manager.profileList.size()) {
                manager.profileList.setElementAt(status, index);
                if (index == manager.profileIndex && ((profile = manager.profile) == null || !profile.equals(status))) {
                    manager.profile = status;
                    manager.updateAccuracy();
                }
            }
        }
        // The next invites request reads this as its since value.
        if (0 != state.lastRefresh) {
            ((Session2) controller).getMessageDispatcher().lastSyncTime = state.lastRefresh;
        }
        SortableVector<Event> events = new SortableVector<>();
        Session2 parent = (Session2) controller;
        Connection account = parent.getHistoryManager();
        int N = state.items.size();
        // Running maximum of updateTime over invites whose view fields changed on valid tickets;
        // unchanged invites and invalid tickets leave it as it is. Example: changed invites at 100
        // and then 80 leave it at 100, because 80 <= 100 resets t to 100.
        long lastChange = 0;
        for (int i2 = 0; i2 < N; i2++) {
            ShareTarget target = (ShareTarget) state.items.elementAt(i2);
            String ticketId = target.sourceId;
            Event record = (ExpiringRecord) ((HistoryManager) account).getTicketById(ticketId);
            if (record != null) {
                Ticket ticket = (Ticket) record;
                InviteContext invite = (InviteContext) ticket.findById(target.code);
                if (invite != null) {
                    long t = target.updateTime;
                    int r = target.rank;
                    int l = target.priority;
                    ShareTarget existing = (ShareTarget) invite;
                    // The three view fields are copied only when one differs, and a ticket is
                    // queued for notification at most once, however many of its invites change.
                    if (existing.updateTime != t || existing.rank != r || existing.priority != l) {
                        existing.updateTime = t;
                        existing.rank = r;
                        existing.priority = l;
                        if (!events.contains(record)) {
                            events.addElement(record);
                        }
                        if (!ticket.valid || t <= lastChange) {
                            t = lastChange;
                        }
                    } else {
                        t = lastChange;
                    }
                    int w = target.status;
                    // A zero status is never stored. A different non-zero status replaces the
                    // stored one, and the values 4 and 8 also fire events with distinct codes on
                    // the ticket.
                    if (w != 0 && existing.status != w) {
                        existing.status = w;
                        if (4 == w) {
                            record.onEvent(parent, 4, 8192, record);
                        } else if (8 == w) {
                            record.onEvent(parent, 4, 65536, record);
                        }
                    }
                    // Merges the viewer trees parsed for this item into the stored invite's viewer
                    // sets.
                    syncViewers(parent, target, invite);
                    lastChange = t;
                }
            } else {
                // A ticket not held locally is not added here; instead a placeholder carrying only
                // its id is queued for fetching on the dispatcher's batch queue.
                Ticket ticket = new Ticket(false);
                ticket.ticketId = ticketId;
                TicketProtocol pusher = parent.getMessageDispatcher();
                BatchSyncManager batchSyncManager = (BatchSyncManager) pusher.queue;
                TicketFetch fetch = new TicketFetch(pusher.context, ticket, true);
                batchSyncManager.enqueue(fetch, false, true);
            }
        }
        if (state.refreshHistory) {
            ((HistoryManager) account).requestHistory(false);
        }
        HistoryManager history = (HistoryManager) account;
        // Saved only when it moves forward, so a response with older changes, or none, never
        // lowers the stored period.
        if (lastChange > history.ptRtPeriod) {
            history.savePtRtPeriod(lastChange);
        }
        // Each changed ticket recomputes its deadline, then notifies itself and the session.
        int size = events.size();
        for (int i3 = 0; i3 < size; i3++) {
            Ticket ticket = (Ticket) events.elementAt(i3);
            ticket.updateDeadline();
            ticket.onEvent(parent, 4, 16384, ticket);
            parent.onEvent(parent, 1, 131072, ticket);
        }
        Vector tickets = history.tickets;
        N = tickets.size();
        // The history's tickets are walked until the first inactive one. Tickets already notified
        // above are skipped, and the rest notify only when updateDeadline returns true.
        for (int j = 0; j < N; j++) {
            Ticket ticket = (Ticket) tickets.elementAt(j);
            if (!ticket.isActive()) {
                break;
            } else if (events.contains(ticket)) {
                events.removeElement(ticket);
            } else if (ticket.updateDeadline()) {
                ticket.onEvent(parent, 4, 16384, ticket);
                parent.onEvent(parent, 1, 131072, ticket);
            }
        }
        if (state.postRate != 0) {
            // A missing limit defaults to the rate: post_rate 5 with no post_rate_limit gives a
            // limit of 5.
            if (state.postRateLimit == 0) {
                state.postRateLimit = state.postRate;
            }
            BatchSyncManager queue = parent.jobQueue;
            queue.postRate = state.postRate;
            queue.postRateLimit = state.postRateLimit;
            queue.postRateIsHigh = state.postRateHigh;
        }
    }

    /**
     * Stores the captured tree's root on the viewer set as its pending changes; nothing happens if
     * the set, the builder or the root is null.
     */
    public static void applyViewers(InviteViewers storage, JsonTreeBuilder filter) {
        if (filter != null && storage != null) {
            RuleFilter elements = filter.root;
            if (elements != null) {
                ((InviteViewers) storage).listener = elements;
            }
        }
    }

    /**
     * target is the freshly parsed item and from is the stored invite, so the primary set and then
     * the secondary set take changes from parsed into stored.
     */
    public static void syncViewers(EventSource component, InviteContext target, InviteContext from) {
        syncViewerSet(component, ((ShareTarget) target).primaryLinks, ((ShareTarget) from).primaryLinks);
        syncViewerSet(component, ((ShareTarget) target).secondaryLinks, ((ShareTarget) from).secondaryLinks);
    }

    /**
     * listener is cleared before use, so each pending tree is applied only once; a repeat call
     * with the same set does nothing.
     */
    public static void syncViewerSet(EventSource component, InviteViewers storage, InviteViewers from) {
        if (storage != null && from != null) {
            InviteViewers target = (InviteViewers) storage;
            RuleFilter elements = target.listener;
            if (elements != null) {
                target.listener = null;
                StringUtils.check("all");
                RuleFilter defined = ((JsonValue) elements).getElement("all");
                Vector values;
                int size;
                int i;
                // A full list under "all" replaces the stored viewers entirely, announces the
                // reset when component is given, and returns, so "started" and "stopped" are then
                // ignored.
                if (defined != null) {
                    InviteViewers replacement = (InviteViewers) from;
                    replacement.viewers.removeAllElements();
                    replacement.viewersByName.clear();
                    if (component != null) {
                        replacement.onEvent(component, 27, 4, null);
                    }
                    values = ((JsonValue) defined).elements;
                    size = values.size();
                    for (i = 0; i < size; i++) {
                        replacement.addViewer(component, toViewer((RuleFilter) values.elementAt(i)));
                    }
                    return;
                }
                // Without "all", the tree is a delta: "started" entries are added first, then
                // "stopped" entries are removed.
                RuleFilter defined2 = ((JsonValue) elements).getElement("started");
                if (defined2 != null) {
                    values = ((JsonValue) defined2).elements;
                    size = values.size();
                    for (i = 0; i < size; i++) {
                        ((InviteViewers) from).addViewer(component, toViewer((RuleFilter) values.elementAt(i)));
                    }
                }
                RuleFilter defined3 = ((JsonValue) elements).getElement("stopped");
                if (defined3 != null) {
                    values = ((JsonValue) defined3).elements;
                    size = values.size();
                    for (i = 0; i < size; i++) {
                        ((InviteViewers) from).removeViewer(component, toViewer((RuleFilter) values.elementAt(i)));
                    }
                }
            }
        }
    }

    /**
     * The same conversion, from user_id and last_viewed, serves both additions and removals.
     */
    public static ViewerInfo toViewer(RuleFilter m) {
        StringUtils.check("user_id");
        String id = ((JsonValue) m).getString("user_id");
        long lastViewed = ((JsonValue) m).getLong("last_viewed");
        return new ViewerInfo(id, lastViewed);
    }

    /**
     * Creates each viewer bucket only when a tree was captured for it, then stores the trees on
     * the buckets for syncViewers to merge later.
     */
    public static void applyFilters(InviteContext target, JsonTreeBuilder primaryLinks, JsonTreeBuilder secondaryLinks) {
        boolean hasHostBuckets = primaryLinks != null;
        boolean hasGuestBuckets = secondaryLinks != null;
        ((ShareTarget) target).ensureBuckets(hasHostBuckets, hasGuestBuckets);
        applyViewers(((ShareTarget) target).primaryLinks, primaryLinks);
        applyViewers(((ShareTarget) target).secondaryLinks, secondaryLinks);
    }
}
