package app.device;

import app.sync.MapHost;

/**
 * The engine's background service: started once with the session, then kept running while the
 * session is active.
 */
public interface ServiceHost {

    void start(MapHost session);

    void setActive(boolean active);
}
