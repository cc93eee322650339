/*
 * Deletes a ticket on the server through "tickets/<id>/delete". Building the request sets the
 * ticket to state 128. An "ok" reply moves it to 256 and takes it out of history when it has a
 * session; any other reply leaves it at 128.
 */
package app.sync;

public class TicketDeleteRequest
        extends BaseRequest {

    public ExpiringRecord ticket;
    public MapHost context;
    public ReplyParser2 state;

    public TicketDeleteRequest(MapHost context, app.core.Ticket entity) {
        this.context = context;
        // State 128 is set as soon as the request is built; isReady moves the ticket to 256 when
        // an "ok" response arrives.
        this.ticket = (ExpiringRecord) entity;
        ((Ticket) this.ticket).setState(128);
        this.state = new ReplyParser2();
        this.request = this.state;
    }

    @Override
    public boolean appendTo(StringBuilder output) {
        output.append("tickets/");
        output.append(((Ticket) this.ticket).ticketId);
        output.append("/delete");
        // Always false: this path carries no query string.
        return 0x00 != 0x00;
    }

    @Override
    public boolean isReady() {
        if (!this.state.title.equals("ok"))
            return false;
        ((Ticket) this.ticket).setState(256);
        if (((Ticket) this.ticket).session != null) {
            ((Session2) this.context).getHistoryManager().removeTicket(this.ticket);
        }
        return true;
    }

    @Override
    public void cancel() {
        this.state = new ReplyParser2();
        this.request = this.state;
    }

    @Override
    public int getStatus() {
        return 2;
    }

}
