/*
 * Empty component; its constructor ignores all three arguments and stores nothing.
 */
package app.sync;

import app.location.api.Component;

public class ParamsHolder implements Component {
    public ParamsHolder(int i, String str, String str2) {
    }
}
