/*
 * Runs one handoff session at a time against the host given to start. resume builds a
 * TicketDetector from the filter, the session id and the token, scans tickets, and registers the
 * detector as a host listener; pause and stop undo this. Both resume and stop need start to have
 * run first, because they use the stored host. Subclasses supply the session id and the token.
 */
package app.sync;

import app.location.api.RuleFilter;

public class ForceableHandoffProvider implements SyncController {

    public TicketDetector handoffSession;
    public RuleFilter filter;
    public MapHost context;
    public boolean sessionStarted = false;

    public ForceableHandoffProvider() {

    }

    @Override
    public void pause() {
        this.stopHandoffSession();
    }

    // Supplied by subclasses.
    public String getHandoffSessionId() {
        throw null;
    }

    // Supplied by subclasses.
    @Override
    public String getToken() {
        throw null;
    }

    @Override
    public void resume() {
        Log2.log(1, "[ForceableHandoffProvider.startHandoffSessionIfPossible]");
        // Starts only with a host and a filter and when no session is running, so repeated resume
        // calls never stack detectors.
        if (this.isEnabled() && this.filter != null && this.handoffSession == null) {
            Log2.log(1, "[ForceableHandoffProvider.startHandoffSession]");
            this.handoffSession = new TicketDetector(this.context, this.filter, getHandoffSessionId(), getToken());
            this.handoffSession.scanTickets();
            this.context.addListener(this.handoffSession);
            this.sessionStarted = true;
        }
    }

    /**
     * Unregisters the detector before cancelling its work, then clears both fields so that a later
     * resume can start again.
     */
    public final void stopHandoffSession() {
        if (this.handoffSession == null) {
            return;
        }
        Log2.log(1, "[ForceableHandoffProvider.stopHandoffSession]");
        this.context.removeListener(this.handoffSession);
        this.handoffSession.cancelAll();
        this.handoffSession = null;
        this.sessionStarted = false;
    }

    @Override
    public void start(MapHost context) {
        Log2.log(1, "[ForceableHandoffProvider.start]");
        this.context = context;
    }

    @Override
    public boolean isEnabled() {
        return this.context != null;
    }

    @Override
    public void stop() {
        Log2.log(1, "[ForceableHandoffProvider.stop]");
        // The session is stopped before the host is cleared, because stopHandoffSession needs the
        // host to unregister the detector.
        if (this.sessionStarted) {
            this.stopHandoffSession();
        }
        this.context = null;
    }

    @Override
    public void setActive(boolean active) {
        Log2.log(1, "[ForceableHandoffProvider.setActive]");
    }

    @Override
    public boolean isBusy() {
        return true;
    }

}
