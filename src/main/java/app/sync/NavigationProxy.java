package app.sync;

import app.location.api.RuleFilter;

/**
 * Forwards every TaskHost call unchanged to the CardEntity created in the constructor.
 */
public class NavigationProxy
implements TaskHost {

	public ServiceListener2 delegate;
	
	public NavigationProxy() {
		delegate = new CardEntity();
	}
	@Override
	public void notifyStart(MapHost context, String id) {
		delegate.notifyStart(context, id);
	}
	@Override
	public String getName() {
		return delegate.getName();
	}
	@Override
	public void onCancel(String key) {
		delegate.onCancel(key);
	}
	@Override
	public void onAck(String key) {
		delegate.onAck(key);
	}
	@Override
	public void onRefresh(String key) {
		delegate.onRefresh(key);
	}
	@Override
	public void onUpdate(String key) {
		delegate.onUpdate(key);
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
	public void onMessage(RuleFilter m) {
		delegate.onMessage(m);
	}
}
