/*
 * Checks by reflection whether the Play Services activity recognition API can be reached, after
 * loading the fused request, geofence and API client bindings it relies on. The only state kept is
 * the static activityRecognitionApi object.
 */
package app.playservices.stub;

import android.app.PendingIntent;

import gms.connection.GoogleApiClientWrapper;
import app.playservices.fused.ActivityClient;
import app.playservices.fused.FusedRequest;
import app.playservices.fused.Geofence;

/**
 * Checks the availability of the Play Services activity recognition API.
 * { com.google.android.gms.location.ActivityRecognition }
 */
public class ActivityRecognitionCheck extends ActivityClient {
  
  public static Object activityRecognitionApi;

  /**
   * Loads Activity Recognition bindings.
   * @return `true` if available.
   */
  public static boolean isAvailable() {
    try {
      FusedRequest.load();
      Geofence.load();
      GoogleApiClientWrapper.loadClasses();
      
      Class<?> activityRecognitionClass = Class.forName("com.google.android.gms.location.ActivityRecognition");
      // The value is discarded; reading the field only makes a missing API throw.
      activityRecognitionClass.getField("API").get(null);
      // This is set before the two method checks, so it can stay set even when false is returned.
      activityRecognitionApi = activityRecognitionClass.getField("ActivityRecognitionApi").get(null);
      activityRecognitionApi.getClass().getMethod("requestActivityUpdates", GoogleApiClientWrapper.apiClientClass, long.class, PendingIntent.class);
      activityRecognitionApi.getClass().getMethod("removeActivityUpdates", GoogleApiClientWrapper.apiClientClass, PendingIntent.class);
      
      return true;
      
    } catch (Throwable ignored) {}
    
    return false;
  }

}
