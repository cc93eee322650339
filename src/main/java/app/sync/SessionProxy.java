/*
 * Passes every SyncHandler call and its arguments to a CardEntity created in the constructor, and
 * returns that delegate's results, adding no behavior of its own.
 */
package app.sync;

import app.location.api.RuleFilter;

/**
 * Forwards the session calls to a {@link CardEntity}.
 */
public class SessionProxy implements SyncHandler {
	/**
	 * Created once in the constructor, alongside the delegate.
	 */
	public ProfileSnapshot clock;
	/**
	 * Set only in the constructor and read by every method.
	 */
	public ServiceListener2 delegate;

	/**
	 * Creates the delegate and the profile snapshot.
	 */
	public SessionProxy() {
		delegate = new CardEntity();
		clock = new ProfileSnapshot();
	}

	@Override
    public void notifyStart(MapHost host, String url) {
		delegate.notifyStart(host, url);
	}

	@Override
    public String getName() {
		return delegate.getName();
	}

	@Override
    public void onCancel(String uuid) {
		delegate.onCancel(uuid);
	}

	@Override
    public void onAck(String requestUuid) {
		delegate.onAck(requestUuid);
	}

	@Override
    public void onRefresh(String uuid) {
        delegate.onRefresh(uuid);
	}

	@Override
    public void onUpdate(String uuid) {
        delegate.onUpdate(uuid);
	}

	@Override
    public RuleFilter getData() {
		return delegate.getData();
	}

	@Override
    public void stop() {
		delegate.stop();
	}

	@Override
    public void onMessage(RuleFilter message) {
		delegate.onMessage(message);
	}
}
