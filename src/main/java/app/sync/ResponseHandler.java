/*
 * Contract for an object that reacts to a ticket id, can be cancelled, and receives a
 * LoginCallback as its response.
 */
package app.sync;

import app.location.api.Component;

public interface ResponseHandler extends Component {
    boolean onTicket(String id);
    void cancel();
    void setResponse(LoginCallback action);

}
