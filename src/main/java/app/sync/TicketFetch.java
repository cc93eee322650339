/*
 * A request that fetches one ticket by id and reconciles it with the locally tracked tickets.
 * FetchState reads the top-level "result", "time", "error" and "error_detail" values. It hands the
 * nested "response" object to a SettingsParser, which builds the received ticket. isReady then
 * merges that ticket into a known one or adopts it if none is known. When the result is not "ok",
 * it removes the local ticket instead.
 */
package app.sync;

import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

public class TicketFetch extends BaseRequest{

    public static class FetchState extends ResponseHolder {
        @Override
        public boolean onValue ( int type, JsonScanner ctx ) {
            // "result" is taken only with value type 1, and the other keys only with type 2; a key
            // arriving with the other type is ignored.
            if ( type == 1 ) {
                if ( message.equals( "result" ) == true ) {
                    title = ctx.readStringCopy ( true );
                }
            } else if ( type == 2 ) {
                if ( message.equals( "time" ) == true ) {
                    timestamp = ctx.getLong();
                } else if ( message.equals( "error" ) == true ) {
                    detail = ctx.readStringCopy ( true );
                } else if ( message.equals( "error_detail" ) == true ) {
                    hint = ctx.readStringCopy ( true );
                }
            }
            return true;
        }
        @Override
        public boolean startObject ( int type ) {
            //-- return sub-objects for parsing
            if ( 2 == type ) {
                // The SettingsParser is pushed as the active context so the nested object's values
                // go to it until endObject pops it.
                if ( message.equals( "response" )  ==  true ) {
                    //-- create a parser for the ticket object
                    response = new SettingsParser( callback );
                    ((JsonParser) callback).pushContextAt( response, 1 );
                }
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

        public SettingsParser response;
    };

    public TicketFetch ( MapHost c, ExpiringRecord t, boolean refresh ) {
        //-- save it
        context = c;
        ticket = t;
        this.refresh = refresh;
        //-- shortcuts
        ticketId = ((Ticket)ticket).ticketId;
        // The viewers flag is sampled once here, so later changes to the session setting do not
        // affect this request.
        viewers = ((Session2)context).showViewers;
        //-- create state machine
        state = new FetchState();
        request = state;
    }

    @Override
    public boolean isReady() {
        // Anything other than exactly "ok" counts as failure and leads to removal of the local
        // ticket.
        if ( state.title.equals( "ok" ) == true ) {
            HistoryManager jobs = ((Session2)context).getHistoryManager();
            ticket = (ExpiringRecord)jobs.getTicketById ( ticketId );
            if ( ticket == null ) {
                //-- not tracked yet, so take the received ticket
                ticket = state.response.target;
                // An unknown ticket is registered with the history manager only on a refresh;
                // otherwise it is just held by this request.
                if ( refresh == true ) {
                    jobs.registerTicket( ticket, true );
                }
            } else {
                //-- merge this ticket with the new live object we received
                ExpiringRecord received = state.response.target;
                ((Ticket)ticket).mergeFrom ( received, context, true, true );
            }
            return true;
        } else {
            //-- request failed, so drop the local ticket
            HistoryManager jobs = ((Session2)context).getHistoryManager();
            ExpiringRecord ticket = (ExpiringRecord)jobs.getTicketById( ticketId );
            if ( ticket != null ) {
                jobs.removeTicket ( ticket );
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        //-- set blank state
        state = new FetchState();
        request = state;
    }

    @Override
    public boolean appendTo ( StringBuilder sb ) {
        //-- fetch this ticket
        sb.append( "tickets/" );
        // Example: id 42 with viewers on gives
        // "tickets/42?properties=true&invites=true&viewers=true".
        sb.append ( ticketId );
        sb.append ( "?properties=true&invites=true" );
        if ( viewers ) {
            sb.append ( "&viewers=true" );
        }
        return true;
    }

    public MapHost context;

    public ExpiringRecord ticket;

    public boolean refresh;

    public String ticketId;

    public boolean viewers;

    public FetchState state;
}
