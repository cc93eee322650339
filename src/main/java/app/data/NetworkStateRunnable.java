package app.data;

import android.net.ConnectivityManager;

import com.welriria.app.TappedApp;

public class NetworkStateRunnable implements Runnable {
    public final boolean networkOn;
     /**
      * Only the connection flag is kept, and the network callback is ignored.
      */
     public NetworkStateRunnable(ConnectivityManager.NetworkCallback state, boolean isConnected) {
         networkOn = isConnected;
     }

     @Override
     public void run() {
         // Picks the note suffix from the flag captured at construction.
         TappedApp.sendNoteBroadcast(
             (networkOn) ? ".networkOn" : ".networkOff", -1);
     }
}
