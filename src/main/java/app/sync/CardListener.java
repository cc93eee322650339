package app.sync;

import app.client.sdk.api.ItemListener;

/**
 * Joins item and text listener callbacks into one type.
 */
public interface CardListener extends
		ItemListener,
		TextListener {
	
}
