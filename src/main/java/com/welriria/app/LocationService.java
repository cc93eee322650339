/*
 * Keeps GPS updates flowing to the shared LocationTracker while the service is started, at most
 * every 500 ms and for moves of at least 20 m. When the tracker's logging bit is set, the service
 * also runs in the foreground with a notification. Tapping that notification broadcasts the
 * tracker's stop-logging action. Destroying the service removes the tracker's updates and
 * broadcasts a dismiss action.
 */
package com.welriria.app;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.welriria.R;
import com.welriria.activity.MessageDialogController;

import app.data.LocationTracker;

public class LocationService extends Service
{
    /**
     * Zero until onCreate sets them; Android calls onCreate before onStartCommand, so requests
     * always use 500 and 20.
     */
    public int updateInterval = 0,
                minDistance = 0;

    @Override
    public IBinder onBind( Intent intent )
    {
        // Not bindable; it is used only as a started service.
        return null;
    }

    @Override
    public void onCreate()
    {
        updateInterval = 500;
        minDistance = 20;
    }

    @Override
    public void onDestroy()
    {
        // Unregisters the same tracker instance that onStartCommand registered.
        LocationTracker.getInstance().locationManager.removeUpdates(
                LocationTracker.getInstance());
        TappedApp.sendNoteBroadcast( MessageDialogController.dismissAction, -1 );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Start receiving GPS location updates
        LocationTracker.getInstance().locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, updateInterval, minDistance,
                LocationTracker.getInstance());

        // trackMode is a bit mask; only the MODE_LOGGING bit decides whether the service goes to
        // the foreground.
        if (( LocationTracker.getInstance().trackMode & LocationTracker.MODE_LOGGING ) != 0)
        {
            Intent msg = new Intent(LocationTracker.ACTION_STOP_LOGGING);
            // Request code 0 and an immutable intent: the notification can only fire the fixed
            // stop-logging broadcast.
            PendingIntent stopActionPending = PendingIntent.getBroadcast( TappedApp.appContext,
                    0, msg, PendingIntent.FLAG_IMMUTABLE );
            // Android O and later need a channel id, here the package name plus "_on"; older
            // versions use the channel-less builder.
            NotificationCompat.Builder notificationBuilder =
                    ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationCompat.Builder( this, TappedApp.packageName + "_on" ) :
                            new NotificationCompat.Builder( this ) );

            notificationBuilder.setSmallIcon( R.drawable.ic_note )
                    .setLargeIcon( TappedApp.loadBitmap(
                            R.drawable.ic_launcher ))
                    .setColor( TappedApp.resort.tintColor )
                    .setContentTitle( "Tracking is active" )
                    .setContentText( "Tap to stop tracking" )
                    .setTicker( "Tracking started" )
                    .setAutoCancel( true ).setContentIntent( stopActionPending );
            // Notification id 1; a later start replaces the same notification rather than adding
            // another.
            startForeground( 1, notificationBuilder.build());
        }

        // Sticky, so the system restarts the service after killing it. onStartCommand ignores the
        // intent, so a restart with a null intent re-requests updates the same way.
        return Service.START_STICKY;
    }
}
