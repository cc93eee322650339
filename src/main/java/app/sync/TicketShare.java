/*
 * Manages share targets for tickets and turns a chosen target into an Android Intent. setup, which
 * acts only once the session has started, builds the target list and announces each target through
 * onEvent. onEvent forwards events to the listeners kept in the EventBus. buildIntent copies the
 * target's action, package, class, MIME type, flags and typed extras onto an IntentHolder. Text
 * extras pass through formatMessage, which fills %...% placeholders with URL-encoded ticket and
 * invite data. setup must run before formatMessage is given a ticket with %GLY_ARGS%, since that
 * path reads the stored context.
 */
package app.sync;

import app.core.EventSource;
import app.core.Event;
import app.core.Invite;
import app.core.ItemVersion;

import app.device.DeviceInfo;
import app.device.IntentDispatcher;
import app.device.IntentHolder;
import app.device.SortableVector;
import app.device.StringUtils;
import app.location.api.ItemCollection;

import java.util.Vector;

public class TicketShare
implements Callback {

    public TicketShare() {
        //-- tracing
        StringUtils.trace( "Ticket" );
        // The bus is created in the constructor, so listeners can be added before setup runs.
        handler = new EventBus("Ticket");
    }

    public void setup( MapHost c ) {
        //-- check for needed protocol support
        if ( ((Session2)c).started == false ) {
            return;
        }

        //-- remember
        context = c;

        //-- set up the shared intent data handler
        store = new IntentDispatcher ( ((Session2)context).contextHolder.context );

        //-- set up the basic set of share targets supported on this platform
        MapHost host = context;
        SortableVector<IntentShareTarget> targets = new SortableVector<>();
        StringUtils.init();
        // A single target is built here. Its icon is an ImageRequest wired to the session image
        // cache, so it loads through the same cache as other images.
        IntentShareTarget target = new IntentShareTarget();
        target.id = "messagext";
        target.icon = new ImageRequest ( "http://cdn.example/icons/imessage.png", null );
        ((ImageRequest) target.icon).imageCache = ((Session2) host).getImageCache();
        target.subtype = "none";
        target.data = null;
        targets.addElement ( target );
        items = targets;

        //-- notify clients of any new share targets
        int count = items.size();
        // Each target is announced as a kind-14 event with bit 1 and itself as payload, so
        // listeners added before setup receive it.
        for ( int ii = 0; ii < count; ++ii ) {
            IntentShareTarget item = items.elementAt ( ii );
            onEvent ( context, 14, 1, item );
        }
    }

    @Override
    public ItemCollection<Event> getListeners() {
        return this.handler.listeners;
    }

    @Override
    public void setProperty(long key, Object value) {
        this.handler.values.put(key, value);
    }

    @Override
    public void onEvent(EventSource source, int kind, int event, Object object) {
        StringUtils.requireNonNull(this);
        // This manager is passed as the bus source, and the caller's source travels as a separate
        // argument.
        this.handler.dispatch((EventSource) this, source, kind, event, object);
    }

    @Override
    public boolean addListener(Event listener) {
        return this.handler.addListener(listener);
    }

    @Override
    public boolean removeListener(Event listener) {
        return this.handler.removeListener(listener);
    }

    /**
     * source must be an IntentShareTarget with a non-null extras vector; each extra is converted
     * according to its type code before being added.
     */
    public final IntentHolder buildIntent ( ServiceListener source, ExpiringRecord ticket, InviteContext invite ) {
        //-- holder for this intent
        IntentHolder holder = new IntentHolder();

        //-- the target describing the intent
        IntentShareTarget target = (IntentShareTarget) source;

        //-- set properties on our intent
        String action = target.action;
        holder.intent.setAction ( action );

        String type = target.packageName;
        holder.intent.setPackage ( type );

        String target1 = target.className;
        String package1 = holder.intent.getPackage();
        // The explicit class is set only when a package is present, because setClassName needs
        // both.
        if ( StringUtils.isEmpty ( package1 ) == false ) {
            holder.intent.setClassName ( package1, target1 );
        }

        type    = target.mimeType;
        holder.intent.setType ( type );
        holder.intent.setFlags ( target.flags );

        //-- loop through and set the extras
        Vector etc = target.extras;

        int limit = etc.size();
        for ( int jj = 0; jj < limit; ++jj ) {

            //-- item
            Attribute surface = (Attribute) etc.elementAt( jj );
            //-- locals
            int
                atype        = surface.getType();

            String
                key  = surface.getKey(),
                detail = surface.getValue()
            ;
            //-- must have both a name and a value
            if (  StringUtils.isEmpty ( key ) || StringUtils.isEmpty ( detail ) ) {
                continue;
            }

            //-- add to the intent
            switch ( atype ) {
                // Type 6 is a boolean that is true only for "true" in any letter case. Types 5 and
                // 4 are double and float, for example "1.5" giving 1.5f. Types 2 and 3 are int and
                // long, type 1 is template text, and other codes add nothing.
                case 6:
                    holder.intent.putExtra ( key, detail.equalsIgnoreCase( "true" ) );
                    break;
                case 5:
                    holder.intent.putExtra ( key, Double.parseDouble( detail ) );
                    break;
                case 4:
                    holder.intent.putExtra ( key, (float)Double.parseDouble( detail ) );
                    break;
                case 2:
                    // The parsed long is narrowed, so values outside int range wrap.
                    holder.intent.putExtra ( key, (int)StringUtils.parseLong( detail ) );
                    break;
                case 3:
                    holder.intent.putExtra ( key, StringUtils.parseLong( detail ) );
                    break;
                case 1:
                    {
                        String text = formatMessage ( detail, ticket, invite );
                        holder.intent.putExtra ( key, text );
                    }
                    break;
            }
        }
        return holder;
    }

    /**
     * Ticket placeholders are filled only when a ticket is given. The invite must be a
     * ShareTarget, and its fields are substituted in either case.
     */
    public final String formatMessage ( String template, ExpiringRecord ticket, Invite invite ) {
        //-- start with the message if it's valid
        if ( ticket != null ) {
            StringUtils.trace ( "%MESSAGE%" );
            template = replaceToken ( template, "%MESSAGE%", ((Ticket)ticket).message );
            // %GLY_ARGS% expands to a query string built from the ticket. For example,
            // getDuration() 600, endTime 5000 and server time 4000, with no recipients or message,
            // give "gly_duration=600&gly_remaining=1000".
            int index = template.indexOf ( "%GLY_ARGS%", 0 );
            if ( -1 != index ) {
                //-- get what we need
                MapHost c = context;
                Ticket t = (Ticket)ticket;

                StringBuilder sb = new StringBuilder ( 2048 );

                //-- begin
                sb.append ( "gly_duration=" );
                sb.append ( t.getDuration() );
                sb.append ( "&gly_remaining=" );
                // Remaining time is clamped at zero, so an ended ticket reports 0 rather than a
                // negative number.
                sb.append ( Math.max ( 0, t.endTime - ((Session2)c).getServerTime() ) );

                String recipients2 = recipientNames ( t );
                if ( !StringUtils.isEmpty ( recipients2 ) ) {
                    sb.append ( "&gly_recipients=" );
                    sb.append ( StringUtils.urlEncode( recipients2 ) );
                }
                String message = t.message;
                if ( !StringUtils.isEmpty ( message ) ) {
                    sb.append ( "&gly_message=" );
                    sb.append ( StringUtils.urlEncode( message ) );
                }

                //-- use the destination of the ticket
                ItemVersion place = t.destination;
                // The destination is added only when it has a fix, and its name is read through a
                // LocationPoint2 cast.
                if ( null != place && place.hasFix() ) {
                    String label = ((LocationPoint2) place).name;
                    sb.append ( "&gly_destination=" );
                    sb.append ( StringUtils.urlEncode( label ) );
                }
                if ( !StringUtils.isEmpty ( null ) ) {
                    sb.append ( "&gly_event=" );
                    sb.append ( StringUtils.urlEncode( null ) );
                }
                if ( !StringUtils.isEmpty ( null ) ) {
                    sb.append ( "&gly_context=" );
                    sb.append ( StringUtils.urlEncode( null ) );
                }
                // Every occurrence is replaced. The built string is not encoded again, since each
                // value inside it was encoded when appended.
                template = template.replace ( "%GLY_ARGS%", sb.toString() );
            }
        }

        //-- now substitute target data
        StringUtils.trace ( "%TYPE%" );

        // The %TYPE% name is inserted as is, while the other target fields are URL-encoded through
        // replaceToken.
        template = template.replace ( "%TYPE%", ShareTarget.typeName( ((ShareTarget)invite).type) );

        template = replaceToken ( template, "%SUBTYPE%", ((ShareTarget)invite).subtype );
        template = replaceToken ( template, "%NAME%", ((ShareTarget)invite).name );
        template = replaceToken ( template, "%ADDRESS%", ((ShareTarget)invite).address );
        template = replaceToken ( template, "%CODE%", ((ShareTarget)invite).code );
        template = replaceToken ( template, "%URL%", ((ShareTarget)invite).url );
        template = replaceToken ( template, "%TEXT%", ((ShareTarget)invite).text );

        return template;
    }

    /**
     * The names (or else the addresses) of the ticket's recipients, joined with ", ".
     */
    public static String recipientNames ( Ticket t ) {
        StringBuilder names = new StringBuilder();
        for ( int i = 0, count = t.records.size(); i < count; i++ ) {
            ShareTarget r = (ShareTarget) t.records.elementAt( i );
            // A recipient with neither name nor address is skipped, so names "X", "", "Y" give "X,
            // Y" without doubled separators.
            String name = StringUtils.isEmpty( r.name ) ? r.address : r.name;
            if ( StringUtils.isEmpty( name ) ) {
                continue;
            }
            if ( names.length() > 0 ) {
                names.append( ", " );
            }
            names.append( name );
        }
        return names.toString();
    }

    public static String replaceToken ( String s, String t, String d ) {
        // Every occurrence of t is replaced by the URL-encoded d; s must not be null.
        return s.replace ( t, StringUtils.urlEncode ( d ) );
    }

    public EventBus handler;

    public MapHost context;

    public SortableVector<IntentShareTarget> items;

    public IntentDispatcher store;
};
