package app.device;

import android.content.Intent;

import app.location.api.Component;

/**
 * Component that carries an {@link Intent}.
 */
public class IntentHolder implements Component {

    /**
     * Starts as an empty Intent and stays non-null unless a caller assigns null.
     */
    public Intent intent = new Intent();

}
