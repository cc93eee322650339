/*
 * Marker interface that adds no members of its own to Handler2.
 */
package app.sync;

import app.location.api.Handler2;

public interface LocationRecord extends Handler2 {
}
