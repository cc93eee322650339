package gms.connection;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Reflection wrapper for the Play Services API client {@code com.google.android.gms.common.api.GoogleApiClient}.
 */
public class GoogleApiClientWrapper {
  
  // Cached reflection classes
  // ------------------------------------
  public static Class<?> apiClientClass;
  public static Class<?> pendingResultClass;
  public static Class<?> statusClass;
  public static Class<?> callbacksClass;
  
  // Cached reflection methods
  // ------------------------------------
  public static Method connectMethod; // com.google.android.gms.common.api.GoogleApiClient.connect
  public static Method disconnectMethod; // com.google.android.gms.common.api.GoogleApiClient.disconnect
  public static Method onResultMethod; // com.google.android.gms.common.api.ResultCallback.onResult
  public static Method setResultCallbackMethod; // com.google.android.gms.common.api.PendingResult.setResultCallback
  public static Method statusCodeMethod; // com.google.android.gms.common.api.Status.getStatusCode
  public static Method hashCodeMethod;
  public static Method equalsMethod;
  
  
  /**
   * Callback receiving an integer code from a pending result.
   */
  public static interface ConnectionSuspendedListener {
    
    /**
     * Callback with the result code.
     * 
     * @param cause The result code.
     */
    public void onSuspended(int cause);
    
  }
  
  
  /**
   * Wrapped client instance
   */
  public Object client; // com.google.android.gms.common.api.GoogleApiClient
  
  
  /**
   * Initializes the API client wrapper.
   * 
   * @param client com.google.android.gms.common.api.GoogleApiClient
   */
  public GoogleApiClientWrapper(Object client) {
    this.client = client;
  }
  
  public static void loadClasses() {
    // Lookups run once. apiClientClass is assigned first, so once it resolves, later calls return
    // here even if a later lookup threw and left other fields null.
    if (apiClientClass != null) return;
    try {
      
      // com.google.android.gms.common.api.GoogleApiClient methods
      apiClientClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient");
      connectMethod = apiClientClass.getMethod("connect");
      disconnectMethod = apiClientClass.getMethod("disconnect");
      
      // com.google.android.gms.common.api.PendingResult methods
      pendingResultClass = Class.forName("com.google.android.gms.common.api.PendingResult");
      callbacksClass = Class.forName("com.google.android.gms.common.api.ResultCallback");
      statusClass = Class.forName("com.google.android.gms.common.api.Status");
      // The returned Method is discarded. The lookup only makes loading stop here when the method
      // is absent. The same applies to the isSuccess lookup below.
      pendingResultClass.getMethod("await");
      setResultCallbackMethod = pendingResultClass.getMethod("setResultCallback", callbacksClass);
      
      // Status (com.google.android.gms.common.api.Status) methods
      statusCodeMethod = statusClass.getMethod("getStatusCode");
      statusClass.getMethod("isSuccess");
      
      callbacksClass.getMethods();
      Class<?> resultClass = Class.forName("com.google.android.gms.common.api.Result");
      onResultMethod = callbacksClass.getMethod("onResult", resultClass);
      
      hashCodeMethod = Object.class.getMethod("hashCode");
      equalsMethod = Object.class.getMethod("equals", Object.class);
      
      // Builder (com.google.android.gms.common.api.GoogleApiClient$Builder) methods
      GoogleApiClientWrapper.ClientBuilder.builderClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$Builder");
      GoogleApiClientWrapper.ClientBuilder.builderConstructor = GoogleApiClientWrapper.ClientBuilder.builderClass.getConstructor(Context.class);
      GoogleApiClientWrapper.ClientBuilder.apiClass = Class.forName("com.google.android.gms.common.api.Api");
      GoogleApiClientWrapper.ClientBuilder.addApiMethod = GoogleApiClientWrapper.ClientBuilder.builderClass.getMethod("addApi", GoogleApiClientWrapper.ClientBuilder.apiClass);
      // The parameter types come from GoogleApiCallbacks, so its callback classes must be set
      // before this runs. If they are null, the lookup fails and the remaining builder fields stay
      // null.
      GoogleApiClientWrapper.ClientBuilder.addCallbacksMethod = GoogleApiClientWrapper.ClientBuilder.builderClass.getMethod("addConnectionCallbacks", GoogleApiCallbacks.connectionCallbacksClass);
      GoogleApiClientWrapper.ClientBuilder.addConnectionFailedMethod = GoogleApiClientWrapper.ClientBuilder.builderClass.getMethod("addOnConnectionFailedListener", GoogleApiCallbacks.connectionFailedClass);
      GoogleApiClientWrapper.ClientBuilder.buildMethod = GoogleApiClientWrapper.ClientBuilder.builderClass.getMethod("build");
      
    } catch (Throwable ignored) {}
  }
  
  /**
   * True once the client class resolved, even if later lookups in loadClasses failed.
   */
  public static boolean isAvailable() {
    return apiClientClass != null;
  }
  
  
  /**
   * Connects the client.
   */
  public void connect() {
    // Any failure is swallowed, including a null client or a method that never loaded. The caller
    // gets no signal.
    try {
      connectMethod.invoke(client);
    } catch (Throwable ignored) {}
  }
  
  /**
   * Disconnects the client.
   */
  public void disconnect() {
    try { 
      disconnectMethod.invoke(client);
    } catch (Throwable ignored) {}
  }
  
  
  /** 
   * Builder for API clients (com.google.android.gms.common.api.GoogleApiClient$Builder).
   */
  public static class ClientBuilder {
    
    // Cached reflection classes
    // ------------------------------------ 
    public static Class<?> builderClass;
    public static Class<?> apiClass;
    
    // Cached reflection constructor
    // ------------------------------------ 
    public static Constructor<?> builderConstructor; // com.google.android.gms.common.api.GoogleApiClient$Builder(Context)
    
    // Cached reflection methods
    // ------------------------------------
    public static Method addApiMethod;
    public static Method addCallbacksMethod;
    public static Method addConnectionFailedMethod;
    public static Method buildMethod;
    // ------------------------------------
    
    public Object instance; // Builder instance
    
    /**
     * If the constructor is missing or throws, instance stays null. Builder calls on it then fail
     * inside the callers' own catches.
     */
    public ClientBuilder(Context context) {
      try { instance = builderConstructor.newInstance(context); } catch (Throwable ignored) {}
    }
 
  }
  
  
  /**
   * Proxy for the result callback interface &lt;com.google.android.gms.common.api.ResultCallback&gt;.
   */
  public static class ConnectionCallbacksProxy implements InvocationHandler {
    
    /**
     * hashCode and equals are answered from this listener, so two proxies around the same listener
     * compare equal.
     */
    public ConnectionSuspendedListener listener;
    
    public ConnectionCallbacksProxy(ConnectionSuspendedListener listener) {
      this.listener = listener;
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      
      // Handle the result callback and the Object methods
      try {
        // Only onResult reaches the listener, with the status code of its Status argument.
        if (!method.equals(onResultMethod)) {
          
          if (method.equals(hashCodeMethod))
            return listener.hashCode();
            
          else if (method.equals(equalsMethod)) {
            
            // Checks if the listeners are identical
            try {
              
              // Unwrap the listener proxy to get the same instance which is passed as the parameter
              // to the `equals` method.
              ConnectionCallbacksProxy wrapper = (ConnectionCallbacksProxy)Proxy.getInvocationHandler(args[0]);
              return listener.equals(wrapper.listener); // Compares the listeners from both proxied listeners
              
            } catch (Exception x) { return false; }
          }
          
          return method.invoke(listener, args);
          
        }
        
        // Pass the result's status code to the listener
        listener.onSuspended((Integer)statusCodeMethod.invoke(args[0]));
        
      } catch (Throwable ignored) {}
      
      // onResult returns void, and swallowed failures end here too.
      return null;
    }
    
    /**
     * Needs loadClasses to have set callbacksClass. This call has no catch, so a null class throws
     * to the caller.
     */
    public static Object wrap(ConnectionSuspendedListener listener) {
      return Proxy.newProxyInstance(callbacksClass.getClassLoader(), new Class[] {callbacksClass}, new ConnectionCallbacksProxy(listener));
    }
    
  }
  
}
