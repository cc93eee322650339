/*
 * Handles the response of a cam's setupURL request. The JSON's first "cameras" element supplies
 * server and id, which are formatted into a playlist URL and stored on the cam entry as videoURL.
 */
package app.data;

import app.plist.Dictionary;

import org.json.JSONObject;

public class CamSetupCallback extends AsyncLoader.Callback {
    public final CamsManager owner;
    public final Dictionary camEntry;
    public CamSetupCallback(CamsManager camsManager, Dictionary camData) {
        this.owner = camsManager;
        this.camEntry = camData;
    }
    @Override
    public void onSuccess(Object result) {
        try {
            // Skipped when the entry has left camList during a refresh. Any parse failure,
            // including running out of memory, is printed and leaves videoURL unchanged.
            if (owner.camList.items.indexOf(camEntry) >= 0) {
                JSONObject jo = new JSONObject((String) result);
                jo = jo.getJSONArray("cameras").getJSONObject(0);
                String urlString = String.format("http://%s/camera/%s/relay/playlist.m3u8", jo.getString("server"), jo.getString("id"));
                camEntry.put("videoURL", urlString);
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Exception e) {
    }
}
