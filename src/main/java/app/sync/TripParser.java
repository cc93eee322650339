package app.sync;

import app.location.api.RuleFilter;

import app.core.Invite;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonSource;
import app.gogo.session.json.JsonTreeBuilder;
import app.gogo.session.json.NoOpJsonHandler;
import app.device.SortableVector;
import app.device.StringUtils;

/// JSON to ticket parsing utility.
public class TripParser extends NoOpJsonHandler
{
    /// nesting level and parser state.
    public int depth;
    /**
     * Set by startArray: true when the event array was named "properties", false when it was named
     * "data"; both arrays are read by the same UpdateParser.
     */
    public boolean propertiesMode;
    /**
     * The flags below are raised by UpdateParser.applyValue for message-type values with pid 0;
     * nothing in this class clears them.
     */
    public boolean messageSet;
    public boolean destinationSet;
    public boolean appSet;
    public boolean etaSet;
    public boolean routeSet;
    public boolean travelModeSet;
    /**
     * Last property name seen; onValue, startObject and startArray dispatch on it, so onKey must
     * run before the value of that key arrives.
     */
    public String tagName;

    /// session to locate in response.
    public Session3 session;

    /// event data received in response.
    public ExpiringRecord state;

    /// tracking events received in response.
    public SortableVector<TicketEntry> locations;

    /// messaging events received in response.
    public SortableVector<TicketEntry> messages;

    /// reply sharing requests to other users.
    public SortableVector<Invite> recipients;
    /**
     * Only assigned when a "reply" object appears at level 3; stays null otherwise.
     */
    public ExpiringRecord reply;
    public String reference;

    /**
     * Cast to JsonParser wherever contexts are pushed or popped, so the source passed in must be a
     * JsonParser.
     */
    public JsonSource source;

    /**
     * initialize message reader.
     */
    public TripParser(JsonSource source, int index)
    {
        super();
        this.source = source;
        // Level this handler owns; endObject pops the context only when the object at this level
        // closes.
        depth = index;
        // Session and state are created here and filled by the nested readers through the owner
        // reference, which cast them to TicketSync and Ticket.
        session = new TicketSync();
        state = new Ticket(true);
        propertiesMode = false;
        messageSet = false;
        destinationSet = false;
        appSet = false;
        etaSet = false;
        travelModeSet = false;
        // Locations and messages receive every event in arrival order, including events with a
        // nonzero pid.
        locations = new SortableVector<TicketEntry>();
        messages = new SortableVector<TicketEntry>();
        recipients = new SortableVector<Invite>();
    }

    ///////////////////////////////////////////////
    // context handling methods.
    ///////////////////////////////////////////////

    /**
     * callback to handle property name.
     */
    @Override
    public boolean onKey(int container, String name)
    {
        // always record property name.
        tagName = name;
        return true;
    }

    /**
     * finished with object.
     */
    @Override
    public boolean endObject(int container)
    {
        // check nesting level.
        if (container == depth)
        {
            ((JsonParser) source).popContext();
        }
        return true;
    }

    /**
    * new object or array within response object.
    */
    @Override
    public boolean startObject(int container)
    {
        // check nesting level.
        if (3 == container)
        {
            // check current tag name.
            if (tagName.equals("reply"))
            {
                // parse reply object into a separate ticket.
                reply = new Ticket(false);
                ((JsonParser) source).pushContextAt(new ShareInviteHandler(source, reply), 1);
            }
        }
        return true;
    }

    /**
     * callback to handle new array.
     */
    @Override
    public boolean startArray(int container)
    {
        // check nesting level.
        if (3 == container)
        {
            String name = tagName;

            // check current tag name.
            if (name.equals("properties") || name.equals("data"))
            {
                // The two array names share one parser; only this flag tells them apart
                // afterwards.
                propertiesMode = name.equals("properties");
                StringUtils.checkObject(this);
                ((JsonParser) source).pushContextAt(new UpdateParser(source, this), 1);
            }
            else if (name.equals("recipients"))
            {
                // parse array of recipients.
                StringUtils.checkObject(this);
                ((JsonParser) source).pushContext(new RecipientReader(source, container, this));
            }
            else if (name.equals("location"))
            {
                // parse delta-encoded location track.
                StringUtils.checkObject(this);
                ((JsonParser) source).pushContext(new TrackParser(source, container, this));
            }
        }
        return true;
    }

    ///////////////////////////////////////////////
    // value handling methods.
    ///////////////////////////////////////////////

    /**
     * callback to handle value types.
     */
    @Override
    public boolean onValue(int container, JsonScanner scanner)
    {
        // check nesting level.
        if (2 == container)
        {
            // Only scalar values directly inside the response object (level 2) are read here;
            // nested arrays and objects go to the pushed readers.
            String name = tagName;

            // check current tag name.
            if (name.equals("next"))
            {
                // parse next time tag.
                ((Ticket) state).cutoffBase = scanner.getLong();
            }
            else if (name.equals("reference"))
            {
                // store message reference field.
                reference = scanner.readStringCopy(true);
            }
        }
        return true;
    }

    ///////////////////////////////////////////////
    // nested reader classes.
    ///////////////////////////////////////////////

    public static class UpdateParser extends ResponseHolder
    {
        // owning trip parser.
        public TripParser owner;

        // event fields to populate.
        public long time, pid;
        public String label;

        // value container to store.
        public JsonTreeBuilder pending;

        public UpdateParser()
        {
        }

        public UpdateParser(JsonSource reader, TripParser view)
        {
            super();
            // Must be the JsonParser; endArray and onKey cast it to push and pop contexts.
            callback = reader;
            owner = view;
        }

        /**
         * Levels here count from 1: the event array is level 1 and each event object level 2, so
         * closing the array hands control back.
         */
        @Override
        public boolean endArray(int container)
        {
            // check nesting level.
            if (1 == container)
            {
                ((JsonParser) callback).popContext();
            }
            return true;
        }

        @Override
        public boolean startObject(int container)
        {
            // check nesting level.
            if (2 == container)
            {
                // Reset per event so an event without "pid" counts as top-level; time and label
                // are not reset and keep the previous event's values when absent.
                pid = 0;
            }
            return true;
        }

        @Override
        public boolean endObject(int container)
        {
            // check nesting level.
            if (2 == container)
            {
                // check for temporary parser.
                if (pending != null)
                {
                    // The buffered value is applied only when the event object closes, so "t",
                    // "pid" and "n" are known even when they follow "v".
                    applyValue(pending.root);
                    // Cleared so an event without "v" does not reapply the previous event's value.
                    pending = null;
                }
            }
            return true;
        }

        /**
         * callback to handle property name.
         */
        @Override
        public boolean onKey(int container, String name)
        {
            // always record property name.
            message = name;

            // check nesting level.
            if (2 == container)
            {
                // check for value property.
                if (message.equals("v"))
                {
                    // create buffered parser for value property.
                    pending = new JsonTreeBuilder(callback, container);
                    ((JsonParser) callback).pushContext(pending);
                }
            }
            return true;
        }

        /**
         * callback to handle value types.
         */
        @Override
        public boolean onValue(int container, JsonScanner scanner)
        {
            // check nesting level.
            if (2 == container)
            {
                String name = message;

                // check current tag name.
                if (name.equals("t"))
                {
                    // parse message time tag.
                    time = scanner.getLong();
                }
                else if (name.equals("pid"))
                {
                    // parse property identifier.
                    pid = scanner.getLong();
                }
                else if (name.equals("n"))
                {
                    // store property label field.
                    label = scanner.readStringCopy(true);
                }
            }
            return true;
        }

        /**
         * process event update value.
         */
        public void applyValue(RuleFilter value)
        {
            // create entry object to store value.
            JsonValue node = (JsonValue)value;
            // A null node means no tree was built for "v"; nothing is recorded.
            if (node == null)
            {
                // value field was not received.
                return;
            }

            TicketEntry entry = new TicketEntry(time, pid, label, value);
            // Node type 64 separates message events from state updates; only the latter go into
            // the location list and the ticket record.
            boolean message = (64 == node.type);
            if (message)
            {
                // save message event.
                owner.messages.addElement(entry);
            }
            else
            {
                // record update in ticket state.
                owner.locations.addElement(entry);
                ((Ticket) owner.state).putItem(entry);
            }

            // only top-level properties update persistent state.
            if (0 != pid)
            {
                // Nested properties (nonzero pid) are logged above but never change ticket or
                // session fields.
                return;
            }

            // check persistent state fields.
            if (message)
            {
                // Message-type values only raise flags; their content stays in owner.messages.
                if (label.equals("message"))
                {
                    // record message received.
                    owner.messageSet = true;
                }
                else if (label.equals("destination"))
                {
                    // record persistent state.
                    owner.destinationSet = true;
                }
                else if (label.equals("app"))
                {
                    // record persistent state.
                    owner.appSet = true;
                }
                else if (label.equals("eta"))
                {
                    // record persistent state.
                    owner.etaSet = true;
                }
                else if (label.equals("route"))
                {
                    // record persistent state.
                    owner.routeSet = true;
                }
                else if (label.equals("travel_mode"))
                {
                    // record persistent state.
                    owner.travelModeSet = true;
                }
            }
            else if (label.equals("end_time"))
            {
                // update ticket expiration.
                ((Ticket) owner.state).setEventTime(node.integer, true);
            }
            else if (label.equals("message"))
            {
                // incoming ticket message.
                ((Ticket) owner.state).message = node.text;
            }
            else if (label.equals("destination"))
            {
                // destination location.
                StringUtils.requireKey("lat");
                double lat = node.getDouble("lat");
                double lon = node.getDouble("lng");
                String nm = node.getString("name");
                LocationPoint2 geo = new LocationPoint2(lat, lon, nm);
                ((Ticket) owner.state).destination = geo;
            }
            else if (label.equals("app"))
            {
                // application info.
                StringUtils.requireKey("id");
                String id = node.getString("id");
                String nm = node.getString("name");
                String icon = node.getString("icon");
                IconItem item = new IconItem(id, nm, icon);
                ((Ticket) owner.state).setOwner(item);
            }
            else if (label.equals("eta"))
            {
                // arrival estimate.
                StringUtils.requireKey("eta");
                long est = node.getLong("eta");
                long track = node.getLong("eta_ts");
                // When "eta_ts" is zero, the event's own "t" stands in as the time of the
                // estimate.
                if (0L == track) track = time;
                Ticket ticket = (Ticket) owner.state;
                ticket.etaTime = est;
                ticket.etaTimestamp = track;
            }
            else if (label.equals("route"))
            {
                // travel route.
                int src, mode;
                StringUtils.requireKey("src");
                src = (int)node.getLong("src");
                mode = (int)node.getLong("distance");
                LocationList point = LocationList.parsePoints(node.getString("points"));
                // The route is stored even when the points parse to null, replacing any earlier
                // route.
                if (point != null)
                {
                    LocationList list = point;
                    list.capacity = src;
                    list.state = mode;
                }
                ((Ticket) owner.state).route = point;
            }
            else if (label.equals("travel_mode"))
            {
                // transportation mode.
                StringUtils.requireKey("type");
                int type = TravelMode.modeFromName(node.getString("type"));
                RuleFilter settings = node.getElement("settings");
                ((Ticket) owner.state).transitMode = new TravelMode(type, settings);
            }
            else if (label.equals("start_time"))
            {
                // ticket start time.
                ((Ticket) owner.state).setStartTime(node.integer);
            }
            else if (label.equals("completed"))
            {
                // mark ticket completed.
                ((Ticket) owner.state).setCompleted();
            }
            else if (label.equals("name"))
            {
                // save display name to session.
                ((TicketSync)owner.session).nickname = node.text;
            }
            else if (label.equals("avatar"))
            {
                // save avatar name to session.
                ((ImageRequest)((TicketSync)owner.session).avatar).key = node.text;
            }
            else if (label.equals("owner"))
            {
                // save session owner.
                ((TicketSync)owner.session).owner = node.text;
            }
        }
    }

    /**
     * Decodes the "location" array: each inner array (level 4) is one sample of up to eight
     * fields, each sent as a difference from the same field of the previous sample. Fields 1 and 2
     * are divided by 1000000 and field 3 by 100, so 52100250 becomes 52.10025 and 1250 becomes
     * 12.5.
     */
    public static class TrackParser extends NoOpJsonHandler
    {
        /**
         * delta-decoded location fields.
         */
        public long[] values;
        /**
         * Running totals per field across samples; values holds the decoded fields of the current
         * sample.
         */
        public long[] sums;
        /**
         * Position within the current sample; a sample with more than eight entries runs past the
         * arrays and throws.
         */
        public int index;

        /// owning trip parser.
        public JsonSource reader;
        public TripParser owner;

        /// location log.
        public UserSession points;

        /// recursive parsing level.
        public int depth;

        /**
         * initialize location parser.
         */
        public TrackParser(JsonSource source, int index, TripParser handler)
        {
            super();
            reader = source;
            depth = index;
            owner = handler;
            // Samples are appended to the ticket's own location log, so state must be a Ticket
            // whose locations is a LocationList.
            points = ((Ticket) owner.state).locations;
            values = new long[8];
            sums = new long[8];
            this.index = 0;

            // initialize field arrays.
            for (int field = 0; field < 8; ++field)
            {
                // Every delta chain starts from zero, so the first sample carries absolute values.
                sums[field] = 0;
            }
        }

        /**
         * end of location list.
         */
        @Override
        public boolean endArray(int container)
        {
            // check array level.
            if (4 == container)
            {
                // mark missing trailing fields (268435455 stands for a missing value).
                while (index < 8)
                {
                    // Fields a short sample leaves out are marked missing, but their running sums
                    // are kept, so a later sample continues from the last value sent.
                    values[index++] = 268435455L;
                }

                // add location sample to log.
                // Row order: t, lat, lng, accuracy, altitude, speed, bearing, altitude accuracy.
                DistanceCalculator entry = new DistanceCalculator(values[0],
                    (double)values[1] / 1000000.0, (double)values[2] / 1000000.0,
                    (268435455L == values[5]) ? Float.NaN : values[5],
                    (268435455L == values[6]) ? Float.NaN : values[6],
                    (268435455L == values[4]) ? Float.NaN : values[4],
                    (268435455L == values[3]) ? Float.NaN : (float)values[3] / 100.0f,
                    (268435455L == values[7]) ? Float.NaN : values[7]);
                ((LocationList)points).entries.addLast(entry);
                // Returning here keeps a sample's closing bracket from being taken as the end of
                // the whole list.
                return true;
            }

            // check nesting level.
            if (depth == container)
            {
                ((JsonParser) reader).popContext();
            }
            return true;
        }

        /**
         * location array started.
         */
        @Override
        public boolean startArray(int container)
        {
            // reset array index.
            index = 0;
            // Each sample fills from field 0; values from the previous sample remain until
            // overwritten or padded.
            return true;
        }

        /**
         * parsed common value.
         */
        @Override
        public boolean onValue(int container, JsonScanner scanner)
        {
            // A null token marks the field missing and resets its running sum, so the next value
            // for that field is read as absolute.
            if (5 == scanner.tokenType)
            {
                // implied missing delta field.
                values[index] = 268435455L;
                sums[index] = 0L;
            }
            else
            {
                // add delta value to previous.
                long last = values[index] = sums[index] + scanner.getLong();
                // Example: deltas 52100000, 250, -40 in field 1 decode to 52100000, 52100250,
                // 52100210.
                sums[index] = last;
            }

            ++index;
            return true;
        }
    }

    /**
     * Reads the "recipients" array; each object at level 4 becomes one ShareTarget.
     */
    public static class RecipientReader extends NoOpJsonHandler
    {
        /** owner ticket instance. */
        public TripParser owner;

        /** reader for JSON string. */
        public JsonSource reader;

        /** JSON container nesting level. */
        public int depth;

        /** recipient user data. */
        public InviteContext recipient;

        /** property name. */
        public String tagName;
        /**
         * Whether the current recipient carried a "type"; checked when the object closes, so
         * "type" may appear anywhere in it, and it alone decides where the recipient is stored.
         */
        public boolean typeSet;

        /**
         * initialize JSON parser.
         */
        public RecipientReader(JsonSource source, int index, TripParser handler)
        {
            super();
            reader = source;
            depth = index;
            owner = handler;
        }

        /**
         * callback to handle property name.
         */
        @Override
        public boolean onKey(int container, String name)
        {
            // record property name.
            tagName = name;
            return true;
        }

        /**
         * start of JSON object.
         */
        @Override
        public boolean startObject(int container)
        {
            switch (container)
            {
            case 4:
                // instantiate user info.
                recipient = new ShareTarget();
                // Reset per object so one recipient's type does not carry over to the next.
                typeSet = false;
                break;
            }
            return true;
        }

        /**
         * end of JSON object.
         */
        @Override
        public boolean endObject(int container)
        {
            // check nesting level.
            if (4 == container)
            {
                // check contact type.
                if (typeSet)
                {
                    // append typed recipient to ticket.
                    ((Ticket) owner.state).appendRecord(recipient);
                }
                else
                {
                    // add recipient to list.
                    owner.recipients.addElement(recipient);
                }
                recipient = null;
            }
            return true;
        }

        /**
         * end of user list.
         */
        @Override
        public boolean endArray(int container)
        {
            // check nesting level.
            if (depth == container)
            {
                ((JsonParser) reader).popContext();
            }
            // Only the closing of the recipients array itself pops the context; inner arrays are
            // ignored.
            return true;
        }

        /**
         * callback to handle value types.
         */
        @Override
        public boolean onValue(int container, JsonScanner scanner)
        {
            // check nesting level.
            if (4 == container)
            {
                String name = tagName;

                // check current tag name.
                if (name.equals("id"))
                {
                    // save user identifier.
                    ((ShareTarget) recipient).code = String.valueOf(scanner.getLong());
                }
                else if (name.equals("type"))
                {
                    // save recipient channel.
                    ((ShareTarget) recipient).type = ShareTarget.parseChannel(scanner.readString(true));
                    typeSet = true;
                }
                else if (name.equals("subtype"))
                {
                    // save recipient account type.
                    ((ShareTarget) recipient).subtype = scanner.readStringCopy(false);
                }
                else if (name.equals("name"))
                {
                    // save display name.
                    ((ShareTarget) recipient).name = scanner.readStringCopy(false);
                }
                else if (name.equals("address"))
                {
                    // save account address.
                    ((ShareTarget) recipient).address = scanner.readStringCopy(false);
                }
            }
            return true;
        }
    }
}
// end of class
