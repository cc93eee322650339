package app.data;

import com.welriria.app.TappedApp;
import com.welriria.app.TappedApp.AppLifecycleState;

public class NetworkStateRunnable implements Runnable {
    public final boolean networkOn;
     /**
      * Only the connection flag is kept, and the lifecycle state is ignored.
      */
     public NetworkStateRunnable(AppLifecycleState state, boolean isConnected) {
         networkOn = isConnected;
     }

     @Override
     public void run() {
         // Picks the note suffix from the flag captured at construction.
         TappedApp.sendNoteBroadcast(
             (networkOn) ? ".networkOn" : ".networkOff", -1);
     }
}
