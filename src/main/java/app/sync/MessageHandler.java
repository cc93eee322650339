package app.sync;

import app.core.EventSource;

/**
 * Gives EventSource a name in this package, adding no methods.
 */
public interface MessageHandler extends
		EventSource {

}
