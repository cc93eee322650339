/*
 * Adapts the app's connection callbacks to the Play Services client listener interfaces through
 * dynamic proxies. initialize must run first. It resolves the listener classes and callback
 * methods into static fields. Both proxies compare incoming calls against those fields, and wrap
 * uses the classes to build each proxy.
 */
package gms.connection;

import android.os.Bundle;

import app.playservices.api.ApiCallbacks;
import app.playservices.stub.ActivityRecognitionCheck;
import app.playservices.stub.FusedLocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Callback proxies for the API client connection events.
 */
public class GoogleApiCallbacks extends ApiCallbacks {
  
  // Cached reflection classes
  // ------------------------------------
  public static Class<?> connectionCallbacksClass; // com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks
  public static Class<?> connectionFailedClass; // com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener
  
  
  // Cached reflection methods
  // ------------------------------------
  public static Method onConnectedMethod;
  public static Method onConnectionSuspendedMethod;
  public static Method onConnectionFailedMethod;
  
  
  public static boolean initialize() {
    
    // Failures here are swallowed, so resultClass can stay null. The onConnectionFailed lookup
    // below then throws and initialize returns false.
    try {
      
      // com.google.android.gms.common.ConnectionResult methods
      ConnectionResult.resultClass = Class.forName("com.google.android.gms.common.ConnectionResult");
      ConnectionResult.resultClass.getMethod("getErrorCode");
      
    } catch (Throwable ignored) {}
    
    try {
      
      // Connection callback methods
      connectionCallbacksClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");
      onConnectedMethod = connectionCallbacksClass.getMethod("onConnected", Bundle.class);
      onConnectionSuspendedMethod = connectionCallbacksClass.getMethod("onConnectionSuspended", int.class);
      // Both listener classes must be set before GoogleApiClientWrapper.loadClasses first runs. It
      // looks up the builder's addConnectionCallbacks and addOnConnectionFailedListener by these
      // classes, and it skips all loading once apiClientClass is set. An earlier first call would
      // leave those builder methods unresolved.
      connectionFailedClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");
      onConnectionFailedMethod = connectionFailedClass.getMethod("onConnectionFailed", ConnectionResult.resultClass);
      
      // Load the dependent reflection bindings
      GoogleApiClientWrapper.loadClasses();
      // Both results are ignored. initialize returns true once the connection bindings resolve,
      // whether or not activity recognition or fused location is present.
      ActivityRecognitionCheck.isAvailable();
      FusedLocationClient.isAvailable();
      
      return true;
      
    } catch (Throwable ignored) {}
    
    return false;
    
  }
  
  
  // =========================================================================
  //    CONNECTION STATE LISTENER
  // ========================================================================= 
  
  
  /**
   * Connection state listener proxy for &lt;com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks&gt;.
   */
  public static class ConnectionStateProxy implements InvocationHandler {
    
    public ConnectionCallbacks listener;
    
    public ConnectionStateProxy(ConnectionCallbacks listener) {
      this.listener = listener;
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      
      // Other calls, such as Object methods, are invoked on the listener itself. Any failure is
      // swallowed and null is returned.
      try {
        if (method.equals(onConnectedMethod)) listener.onConnected((Bundle)args[0]);
        else if (method.equals(onConnectionSuspendedMethod)) {
          // For example, cause 2 calls onConnectedNoArgs and cause 1 calls onDisconnected. Any
          // other cause reaches no listener method.
          switch ((int)args[0]) {
            case 1: listener.onDisconnected(); break;
            case 2: listener.onConnectedNoArgs(); break;
          }
        }
        else return method.invoke(listener, args);
      } catch (Throwable ignored) {}
      
      return null;
    }
    
    public static Object wrap(ConnectionCallbacks listener) {
      // Needs connectionCallbacksClass from initialize. The proxy is created with that class's own
      // loader.
      return Proxy.newProxyInstance(connectionCallbacksClass.getClassLoader(), new Class[] {connectionCallbacksClass}, new ConnectionStateProxy(listener));
    }
    
  }
  
  // =========================================================================
  //    CONNECTION FAILED LISTENER
  // ========================================================================= 
  
  
  public static class ConnectionFailedProxy implements InvocationHandler {
    
    public ResultCallback listener;
    
    public ConnectionFailedProxy(ResultCallback listener) {
      this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      
      try {
        // Only onConnectionFailed reaches onResult, with its argument wrapped in a
        // ConnectionResult. Other calls go to the listener directly.
        if (!method.equals(onConnectionFailedMethod)) return method.invoke(listener, args);
        listener.onResult(new ConnectionResult(args[0]));
      } catch (Throwable ignored) {}
      
      return null;
    }
    
    public static Object wrap(ResultCallback listener) {
      // Needs connectionFailedClass from initialize.
      return Proxy.newProxyInstance(connectionFailedClass.getClassLoader(), new Class[] {connectionFailedClass}, new ConnectionFailedProxy(listener));
    }
    
  }
  
}
