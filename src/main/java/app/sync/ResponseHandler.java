package app.sync;

import app.location.api.Component;

/**
 * Looks up tickets by id, cancels pending work and receives request results.
 */
public interface ResponseHandler extends Component {
    boolean hasTicket(String id);
    void cancel();
    void onResult(RequestResult result);

}
