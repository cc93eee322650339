/*
 * A Component whose constructor takes four values but stores none of them.
 */
package app.sync;

import app.location.api.Component;

public class Marker implements Component {
    public Marker(boolean isLocal, long timestamp, String id, String text) {
    }
}
