/*
 * Sends a held Intent either as a broadcast or as an activity start, and reports any thrown
 * failure as false instead of letting it propagate.
 */
package app.device;

import android.content.Context;
import android.content.Intent;

import app.location.api.Component;

public class IntentDispatcher implements Component {

    public Context context;

    public IntentDispatcher(Context context) {
        this.context = context;
    }

    public boolean broadcastIntent(IntentHolder holder) {
        try {
            Intent intent = holder.intent;
            // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps get the broadcast; the
            // holder's own Intent is changed in place.
            intent.setFlags(intent.getFlags() | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean launchActivity(IntentHolder holder) {
        try {
            context.startActivity(holder.intent);
        } catch (Throwable e) {
            return false;
        }
        return true;
    }
}
