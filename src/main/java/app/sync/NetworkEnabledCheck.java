/*
 * Ownership job whose update is true only when the session has started, a current sync handler
 * exists, that handler's token equals networkName and the handler is enabled. The result does not
 * depend on confirmed or attributes.
 */
package app.sync;

import app.location.api.RuleFilter;

public class NetworkEnabledCheck extends SetOwnershipJob {
	public String networkName;
	
	public NetworkEnabledCheck(
		MapHost contextObj, ExpiringRecord callbackObj, String addressStr, RuleFilter listenerObj, String network) {
		super(contextObj, callbackObj, addressStr, listenerObj);
		networkName = network;
	}
	
	public boolean update(boolean confirmed, int attributes) {
		if (!((Session2)context).started) {
			return false;
		}
		SyncController controller = 
			((Session2)context).providerRegistry.
				currentHandler;
		if (controller == null) {
			return false;
		}
		if (!controller.getToken().equals(networkName)) {
			return false;
		}
		return controller.isEnabled();
	}
}
