/*
 * A request that asks the server to change a ticket's duration and applies the reply. UpdateState
 * collects the result, the start and end times, the server time and the error fields. isReady then
 * updates the local ticket's times and notifies both the ticket and the session. On an
 * "incorrect_state" error it moves the event time back instead. cancel discards collected state by
 * installing a fresh UpdateState.
 */
package app.sync;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

public class TicketUpdate extends BaseRequest {

    public static class UpdateState extends ResponseHolder {
        @Override
        public boolean onValue ( int type, JsonScanner ctx ) {
            // Keys are matched whatever their value type; the times default to zero, which isReady
            // reads as not sent.
            if ( message.equals( "result" ) == true ) {
                title = ctx.readStringCopy ( true );
            } else if ( message.equals( "start_time" ) == true ) {
                startTime = ctx.getLong();
            } else if ( message.equals( "end_time" ) == true ) {
                endTime = ctx.getLong();
            } else if ( message.equals( "time" ) == true ) {
                timestamp = ctx.getLong();
            } else if ( message.equals( "error" ) == true ) {
                detail = ctx.readStringCopy ( true );
            } else if ( message.equals( "error_detail" ) == true ) {
                hint = ctx.readStringCopy ( true );
            }
            return true;
        }
        @Override
        public boolean endObject ( int type ) {
            //-- leaving the nested object, so pop its context
            if ( 1 == type ) {
                ((JsonParser) callback).popContext();
            }
            return true;
        }

        public long startTime = 0;
        public long endTime = 0;
    };

    public TicketUpdate ( MapHost c, ExpiringRecord t ) {
        //-- copy it
        context = c;
        ticket = t;
        ticketId = ((Ticket)ticket).ticketId;
        // The duration is captured here, so changing the ticket afterward does not alter the value
        // sent.
        duration = ((Ticket)ticket).duration;
        //-- create state machine
        state = new UpdateState();
        request = state;
    }

    @Override
    public void cancel() {
        //-- set blank state
        state = new UpdateState();
        request = state;
    }

    @Override
    public boolean isReady() {
        if ( state.title.equals( "ok" ) == true ) {
            // A zero start or end time means the reply left it out, so the ticket keeps its
            // current value.
            if( state.startTime != 0 ) {
                ((Ticket)ticket).setStartTime( state.startTime );
            }
            if( state.endTime != 0 ) {
                ((Ticket)ticket).setEventTime( state.endTime, true );
            }
            //-- notify listeners that the ticket has changed
            ticket.onEvent( context, 4, 16, ticket );
            context.onEvent( context, 1, 131072, ticket );
            return true;
        }

        //-- incorrect state: set the event time to just before the server time
        if( state.detail.equals( "incorrect_state" ) == true ) {
            // Example: server time 5000 sets the event time to 4999, one unit in the past.
            long fake = ((Session2)context).getServerTime() - 1;
            ((Ticket)ticket).setEventTime( fake, true );
        }
        return false;
    }

    @Override
    public boolean appendTo ( StringBuilder sb ) {
        sb.append( "tickets/" );
        // A missing id is sent as "0"; for example, a null id with duration 900 gives
        // "tickets/0/update?duration=900".
        if ( null == ticketId ) {
            sb.append( "0" );
        } else {
            sb.append( ticketId );
        }
        sb.append( "/update?duration=" );
        sb.append( duration );
        return true;
    }

    @Override
    public int getStatus() {
        return 2;
    }

    public MapHost context;

    public ExpiringRecord ticket;

    public String ticketId;

    public long duration;

    public UpdateState state;
};
