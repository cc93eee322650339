/*
 * Joins ItemVersion and Handler2 into one type without adding members.
 */
package app.sync;

import app.core.ItemVersion;
import app.location.api.Handler2;

public interface ProviderHost extends ItemVersion, Handler2 {
}
