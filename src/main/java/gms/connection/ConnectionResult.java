package gms.connection;

import app.playservices.api.ApiResult;

// Passed to connection-failure callbacks; the reflected class is com.google.android.gms.common.ConnectionResult
public class ConnectionResult extends ApiResult {
  
  // Cached reflection classes
  // ------------------------------------
  public static Class<?> resultClass;
  
  /**
   * Takes the failure object handed to the callback; this constructor keeps nothing from it.
   */
  public ConnectionResult(Object result) {
  }
  
}
