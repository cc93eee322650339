/*
 * Completes one cam image fetch started by CamsManager.getCamImage. It caches the bitmap under
 * "cam_image" plus the index, timestamps the cam entry and notifies listeners. It then clears the
 * entry's request marker so a later fetch can start.
 */
package app.data;

import android.graphics.Bitmap;

import com.welriria.app.TappedApp;

import app.plist.Dictionary;
import app.plist.NumberValue;

public class CamImageCallback extends AsyncLoader.Callback {
    public final CamsManager owner;
    public final int camIndex;
    public final Dictionary camEntry;
    public CamImageCallback(CamsManager camsManager, int index, Dictionary camData) {
        this.owner = camsManager;
        this.camIndex = index;
        this.camEntry = camData;
    }
    @Override
    public void onSuccess(Object result) {
        owner.imageCache.put(String.format("cam_image%d", this.camIndex), (Bitmap) result);
        camEntry.put("date", new NumberValue(System.currentTimeMillis()));
        // A refresh may have replaced the list since the fetch began; no broadcast is sent for an
        // entry that is no longer in it.
        if (owner.camList.items.indexOf(camEntry) >= 0) {
            TappedApp.sendNoteBroadcast(CamsManager.camUpdatedAction, this.camIndex);
        }
        camEntry.map.remove("request");
    }

    @Override
    public void onError(Exception e) {
        // Example: a failure for cam 3 broadcasts 3 | 0x200 = 0x203, which is 515. The request
        // marker is cleared here too, so a retry is possible.
        e.printStackTrace();
        // 0x200 marks the cam index as failed to load
        TappedApp.sendNoteBroadcast(CamsManager.camUpdatedAction, (this.camIndex | 0x200));
        camEntry.map.remove("request");
    }
}
