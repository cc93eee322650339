package app.sync;

import app.location.api.Component;

/**
 * A handoff provider kept by HandoffManager under its name ("gogo", "mojio", "ticket"): the
 * session starts, activates and stops it; the current one is paused and resumed.
 */
public interface SyncController extends Component {
    void start(MapHost host);
    void stop();
    void setActive(boolean active);
    boolean isEnabled();
    boolean isBusy();
    void pause();
    void resume();
    String getToken();
}
