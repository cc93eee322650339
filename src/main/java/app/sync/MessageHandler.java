package app.sync;

import app.client.sdk.api.ConnectionTarget;

/**
 * Gives ConnectionTarget a name in this package, adding no methods.
 */
public interface MessageHandler extends
		ConnectionTarget {

}
