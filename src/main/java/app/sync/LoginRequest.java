/*
 * Runs a cards sync for a card model and applies the result back to it. start queues a
 * CardsRequest with a LoginCallback on the session's job queue; on success the callback applies
 * the result to target and, when a listener is set, finishes that listener's batch, while an
 * invalid_access failure calls flush.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.Component;
import app.location.api.RuleFilter;

public class LoginRequest extends ActivityUpdater {
    public boolean forceRefresh;
    public boolean persist;
    public LoginListener listener;
    public boolean silent;

    public static class LoginCallback extends ActivityUpdater.ActivityListener<LoginRequest> {
        public LoginCallback(LoginRequest loginRequest) {
            this.owner = loginRequest;
        }

        @Override
        public void onItem(BaseRequest2 request, RuleFilter result) {
            LoginRequest loginRequest = this.owner;
            ModelUpdater.applySync(loginRequest.target, result);
            LoginListener loginListener = loginRequest.listener;
            if (loginListener != null) {
                // The listener must be a CardSync.RetainingCallback, or this cast throws.
                CardSync.RetainingCallback retainingCallback = (CardSync.RetainingCallback) loginListener;
                retainingCallback.sync.finishBatch(retainingCallback.batch);
            }
        }

        @Override
        public void onFailure(BaseRequest2 request, String str) {
            // Any failure reason other than invalid_access is ignored.
            if (str.equals("invalid_access")) {
                this.owner.flush();
            }
        }
    }

    public interface LoginListener extends Component {
    }

    public LoginRequest(MapHost host, CardManager model, boolean forceRefresh, boolean silent, boolean persist) {
        this.host = host;
        this.target = model;
        this.forceRefresh = forceRefresh;
        this.silent = silent;
        this.persist = persist;
    }

    public void start() {
        BatchSyncManager networkQueue = ((Session2) this.host).jobQueue;
        StringUtils.retain(this);
        LoginCallback callback = new LoginCallback((LoginRequest) this);
        // The three flags pass unchanged to CardsRequest.
        networkQueue.enqueue(new CardsRequest(callback, this.target.tag, this.forceRefresh, this.silent, this.persist), true, true);
    }
}
