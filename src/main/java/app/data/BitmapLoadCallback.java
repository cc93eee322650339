/*
 * Receives a loaded bitmap for one icon slot of a ConditionsManager and stores it in owner.icons
 * at index. It broadcasts conditionsUpdatedAction with that index only when the index falls within
 * owner.forecasts.
 */
package app.data;

import android.graphics.Bitmap;

import com.welriria.app.TappedApp;

public class BitmapLoadCallback extends AsyncLoader.Callback {
    public final ConditionsManager owner;
    public final int index;

    public BitmapLoadCallback(ConditionsManager bitmapLoader, int index) {
        this.owner = bitmapLoader;
        this.index = index;
    }
    @Override
    public void onSuccess(Object result) {
        // A null result leaves the slot unchanged and sends no broadcast.
        if (result != null) {
            this.owner.icons[this.index] = (Bitmap) result;
            if (this.index < this.owner.forecasts.size())
                TappedApp.sendNoteBroadcast(ConditionsManager.conditionsUpdatedAction, this.index);
        }
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
    }
}
