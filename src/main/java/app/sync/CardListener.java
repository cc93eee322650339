/*
 * Merges item and text listener callbacks into one type without adding methods.
 */
package app.sync;

import app.core.ItemListener;

public interface CardListener extends
		ItemListener,
		TextListener {
	
}
