package app.playservices.stub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.device.LocationProviderFuse;
import app.device.PlatformProximityProvider;
import app.playservices.api.ApiCallbacks;
import gms.connection.GoogleApiCallbacks;
import gms.connection.GoogleApiClientWrapper;
import app.playservices.fused.FusedClient;
import app.playservices.fused.FusedListener;
import app.playservices.fused.FusedRequest;
import app.playservices.fused.Geofence;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

/**
 * Implements the Play Services fused location and geofencing APIs.
 * { `com.google.android.gms.location.LocationServices` }
 */
public class FusedLocationClient extends FusedClient {
  
  // Cached reflection methods
  // ------------------------------------
  public static Method lastLocationMethod;
  public static Method requestUpdatesMethod;
  public static Method addGeofencesMethod;
  public static Method removeGeofencesMethod;
  public static Method hasErrorMethod;
  public static Method transitionMethod;
  public static Method triggeringGeofencesMethod;
  public static Method fromIntentMethod;
  
  
  // Cached reflection classes
  // ------------------------------------
  public static Class<?> locationListenerClass;
  public static Class<?> geofencingEventClass; // com.google.android.gms.location.GeofencingEvent
  
  public static Method onLocationChangedMethod;
  public static Method hashCodeMethod;
  public static Method equalsMethod;
  
  public static Object locationApi;
  public static Object fusedLocationApi;
  public static Object geofencingApi;
  
  
  /**
   * Stays null when the build in the constructor fails. connect and disconnect dereference it
   * without a catch.
   */
  public GoogleApiClientWrapper client = null;
  
  
  /** Creates a new API client for the location services API. */
  public FusedLocationClient(Context context, ApiCallbacks.ConnectionCallbacks connectionCallbacks, ApiCallbacks.ResultCallback failedCallback) {
    // locationApi is set by isAvailable, which must run before this constructor or a null API is
    // passed to addApi.
    Object api = locationApi;
    
    try {
      
      // Builds the client
      GoogleApiClientWrapper.ClientBuilder clientBuilder = new GoogleApiClientWrapper.ClientBuilder(context);
      
      // Adds the location API to the client builder
      try {
        // Each builder step has its own catch, so a failed step is skipped and the build still
        // runs.
        GoogleApiClientWrapper.ClientBuilder.addApiMethod.invoke(clientBuilder.instance, api);
      } catch (Throwable ignored) {}
      
      // Set the connection callbacks
      try {
        GoogleApiClientWrapper.ClientBuilder.addCallbacksMethod.invoke(clientBuilder.instance, GoogleApiCallbacks.ConnectionStateProxy.wrap(connectionCallbacks));
      } catch (Throwable ignored) {}
      
      try {
        GoogleApiClientWrapper.ClientBuilder.addConnectionFailedMethod.invoke(clientBuilder.instance, GoogleApiCallbacks.ConnectionFailedProxy.wrap(failedCallback));
      } catch (Throwable ignored) {}
      
      // Build the client
      this.client = new GoogleApiClientWrapper(GoogleApiClientWrapper.ClientBuilder.buildMethod.invoke(clientBuilder.instance));
      
    } catch (Throwable ignored) {}
    
  }
  
  /**
   * Loads the reflection bindings for the location services.
   */
  public static boolean isAvailable() {
    // Needs apiClientClass from GoogleApiClientWrapper.loadClasses and
    // FusedRequest.locationRequestClass, since both are parameter types below. Any missing piece
    // returns false and leaves the later fields unset.
    try {
      
      // com.google.android.gms.location.LocationListener methods
      locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
      onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", Location.class);
      hashCodeMethod = Object.class.getMethod("hashCode");
      equalsMethod = Object.class.getMethod("equals", Object.class);
      
      // com.google.android.gms.location.LocationServices class
      Class<?> locationServicesClass = Class.forName("com.google.android.gms.location.LocationServices");
      locationApi = locationServicesClass.getField("API").get(null);
      fusedLocationApi = locationServicesClass.getField("FusedLocationApi").get(null);
      requestUpdatesMethod = fusedLocationApi.getClass().getMethod("requestLocationUpdates", GoogleApiClientWrapper.apiClientClass, FusedRequest.requestClass, locationListenerClass);
      // Checked for presence only; the Method is not kept. The same holds for the PendingIntent
      // overload of removeGeofences.
      fusedLocationApi.getClass().getMethod("removeLocationUpdates", GoogleApiClientWrapper.apiClientClass, locationListenerClass);
      lastLocationMethod = fusedLocationApi.getClass().getMethod("getLastLocation", GoogleApiClientWrapper.apiClientClass);
      
      // Geofencing API
      geofencingApi = locationServicesClass.getField("GeofencingApi").get(null);
      addGeofencesMethod = geofencingApi.getClass().getMethod("addGeofences", GoogleApiClientWrapper.apiClientClass, List.class, PendingIntent.class);
      removeGeofencesMethod = geofencingApi.getClass().getMethod("removeGeofences", GoogleApiClientWrapper.apiClientClass, List.class);
      geofencingApi.getClass().getMethod("removeGeofences", GoogleApiClientWrapper.apiClientClass, PendingIntent.class);

      // com.google.android.gms.location.GeofencingEvent methods
      geofencingEventClass = Class.forName("com.google.android.gms.location.GeofencingEvent");
      hasErrorMethod = geofencingEventClass.getMethod("hasError");
      transitionMethod = geofencingEventClass.getMethod("getGeofenceTransition");
      triggeringGeofencesMethod = geofencingEventClass.getMethod("getTriggeringGeofences");
      fromIntentMethod = geofencingEventClass.getMethod("fromIntent", Intent.class);
      
      return true;
      
    }catch(Throwable ignored){}
    
    return false;
  }

  
  /**
   * Connects the API client.
   */
  @Override
  public void connect() { client.connect(); }
  
  /**
   * Disconnects the API client.
   */
  @Override
  public void disconnect() { client.disconnect(); }
  
  
  /**
   * Obtains the last known location available from the API client.
   */
  @Override
  public Location getLastLocation() {
    // A failed call returns null, the same as when no location is known.
    try { return (Location)lastLocationMethod.invoke(fusedLocationApi, client.client); }
      catch (Throwable ignored) {}
    
    return null;
  }

  /**
   * Requests location updates from the API client.
   * 
   * @param request Request specifying the location updates
   * @param listener Listener receiving the location updates
   */
  @Override
  public void requestLocationUpdates(FusedRequest request, FusedListener listener) {
    // A new proxy is made on every call. Its equals and hashCode follow the wrapped listener, so
    // proxies of the same listener compare equal.
    try { requestUpdatesMethod.invoke(fusedLocationApi, client.client, request.instance, LocationListenerProxy.wrap(listener)); }
      catch (Throwable ignored) {}
  }
  
  /**
   * Add geofences to be monitored.
   * 
   * @param geofences List of geofences objects
   * @param callback A pending intent that receives the geofence events
   */
  @Override
  public void addGeofences(List<Geofence> geofences, PendingIntent callback, GeofenceConnectionListener listener) {
    try {
      
      // Create a list of geofences to add.
      Vector<Object> gmsGeofences = new Vector<Object>(geofences.size());
      // Each entry is unwrapped to its nativeObject in list order. An empty input gives an empty
      // list.
      for (Geofence entry : geofences) gmsGeofences.addElement(entry.nativeObject);
      
      Object result = addGeofencesMethod.invoke(geofencingApi, client.client, gmsGeofences, callback);
      
      // Forward the result code of the pending result to the listener
      GoogleApiClientWrapper.ConnectionSuspendedListener callbacks = new GoogleApiClientWrapper.ConnectionSuspendedListener() {
        // The listener must be a PlatformProximityProvider. Otherwise the cast throws inside the
        // proxy and the code is dropped.
        @Override public void onSuspended(int cause) {
          ((PlatformProximityProvider)listener).onFailure(cause);
        }
      };
      GoogleApiClientWrapper.setResultCallbackMethod.invoke(result, GoogleApiClientWrapper.ConnectionCallbacksProxy.wrap(callbacks));
      
    } catch (Throwable ignored) {}
  }

  /**
   * Remove specified geofences.
   * 
   * @param geofenceIds List of identifiers corresponding to each geofence
   */
  @Override
  public void removeGeofences(List<String> geofenceIds, GeofenceResultListener listener) {
    try {
      
      Object result = removeGeofencesMethod.invoke(geofencingApi, client.client, geofenceIds);
      
      // Forward the result code of the pending result to the listener
      GoogleApiClientWrapper.ConnectionSuspendedListener callbacks = new GoogleApiClientWrapper.ConnectionSuspendedListener() {
        // The listener must be a PlatformProximityProvider. Otherwise the cast throws inside the
        // proxy and the code is dropped.
        @Override public void onSuspended(int cause) {
          ((PlatformProximityProvider)listener).onFailure(cause);
        }
      };
      GoogleApiClientWrapper.setResultCallbackMethod.invoke(result, GoogleApiClientWrapper.ConnectionCallbacksProxy.wrap(callbacks));
      
    } catch (Throwable ignored) {}
  }

  
  // =========================================================================
  //    LOCATION LISTENER PROXY (for LocationServices.FusedLocationApi)
  // ========================================================================= 
  
  
  /**
   * Proxied interface for &lt;com.google.android.gms.location.LocationListener&gt;
   */
  public static class LocationListenerProxy implements InvocationHandler {

    public FusedListener listener;

    public LocationListenerProxy(FusedListener listener) {
      this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      FusedListener current;
      Location location;

      // Invoke the method callback unwrapping the result data
      try {
        // Only onLocationChanged reaches the listener. hashCode and equals are answered from the
        // wrapped listener.
        if (!method.equals(onLocationChangedMethod)) {

          if (method.equals(hashCodeMethod))
            return listener.hashCode();

          else if (method.equals(equalsMethod)) {

            // Checks if the listeners are identical
            try {

              // Unwrap the listener proxy to get the same instance which is passed as the parameter
              // to the `equals` method.
              LocationListenerProxy wrapper = (LocationListenerProxy)
                Proxy.getInvocationHandler(args[0]);
              return listener.equals(wrapper.listener); // Compares the listeners from both proxied listeners

            } catch (Exception x) {
              return false;
            }
          }

          return method.invoke(listener, args);
        }

        current = listener;
        location = (Location)args[0];

      } catch (Throwable ignored) {
        return null;
      }

      // Call the listener with the new location
      LocationProviderFuse provider = (LocationProviderFuse)current;
      // The cast above sits outside any catch, so a listener that is not a LocationProviderFuse
      // throws from the proxy.
      try {
        provider.onLocation(location);
      } catch (Throwable ignored) {}

      return null;
    }

    public static Object wrap(FusedListener listener) {
      return Proxy.newProxyInstance(locationListenerClass.getClassLoader(), new Class[] {locationListenerClass}, new LocationListenerProxy(listener));
    }

  }
  
  // =========================================================================
  //    GEOFENCE EVENTS (for LocationServices.GeofencingApi)
  // ========================================================================= 
  
  
  /**
   * {@code com.google.android.gms.location.GeofencingEvent}
   */
  public static class GeofencingEventWrapper implements GeofencingEvent {
    
    public Object event = null;
    
    public GeofencingEventWrapper(Intent intent) {
      // If fromIntent fails, event stays null and the getters below return their failure defaults.
      try { event = fromIntentMethod.invoke(null, intent); } catch (Throwable ignored) {}
    }

    @Override
    public boolean hasError() {
      try { return (boolean)hasErrorMethod.invoke(event); } catch (Throwable ignored) {}
      // Any failure reports an error, so an unreadable event is treated as failed.
      return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Geofence> getTriggeringGeofences() {
      try { 
        List<Object> list = (List<Object>)triggeringGeofencesMethod.invoke(event);
        Vector<Geofence> geofences = new Vector<Geofence>(list.size());
        
        for (Object entry : list) geofences.addElement(new Geofence(entry));
        return geofences;
        
      } catch (Throwable ignored) {}
      // Null, not an empty list, signals failure. An empty triggering list yields an empty Vector.
      return null;
    }

    @Override
    public int getGeofenceTransition() {
      try { return (int)transitionMethod.invoke(event); } catch (Throwable ignored) {}
      // A failed read returns 0.
      return 0;
    }
    
  }
  
}
