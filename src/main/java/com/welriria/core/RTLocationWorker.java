/*
 * Background work that reports the user's distance from the resort to the push service. doWork
 * reads the last passive location and lazily builds the resort location from the resort data's
 * latitude and longitude. It then sends the distance in metres as an integer tag and passes the
 * tag response to the push manager. Without a known location the work reports failure.
 */
package com.welriria.core;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;
import com.welriria.app.PushWooshManager;
import com.welriria.app.TappedApp;

import app.data.LocationTracker;
import app.data.ResortMap;

import app.plist.DictionaryText;

public class RTLocationWorker extends Worker implements Response.ErrorListener {

    public RTLocationWorker(
        @NonNull Context context,
        @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.e("Volley Error", volleyError.toString());
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

    	Location userLocation = LocationTracker.getInstance().getPassiveLocation();
    	
		if (userLocation != null) {

			// Set up resort location
			
			ResortMap resortMap = TappedApp.resort;
			if (resortMap.location == null) {
				// Copying the user's location yields a Location object whose coordinates are then
				// overwritten with the resort's. It is built once and reused by later runs through
				// the shared resort.
				resortMap.location = new Location(userLocation);
				resortMap.location.setLatitude(((DictionaryText)resortMap.resortData.map.get("latitude")).doubleValue());
				resortMap.location.setLongitude(((DictionaryText)resortMap.resortData.map.get("longitude")).doubleValue());
			}

			// Calculate the distance and send to PushWoosh as a tag
			
			int distance = (int)resortMap.location.distanceTo(userLocation);

			TagsBundle tagsBundle = Tags.intTag("basedistance", distance);
			
			PushWooshManager manager = PushWooshManager.getInstance();
			
			// Tags are skipped when the push client is not set up, yet the work still reports
			// success.
			if (manager.pushwoosh != null) {
				manager.pushwoosh.sendTags(tagsBundle, result -> manager.requestTags(result));
			}

	        // Indicate whether the work finished successfully with the Result
	        return Result.success();
		}

        // Return work request failure.
        return Result.failure();
    }
}
