/*
 * Wraps the Pushwoosh SDK behind a lazily created singleton. The constructor sets the app id,
 * development or production code from the resort's "pushCode" entry, and the sender id.
 * registerForPush then follows the notifications preference, and tags are fetched into a string
 * Dictionary. The nested extension routes incoming pushes. Silent ones become a WorkManager job
 * for RTWorker. Visible ones, when the app is in the foreground or the user taps the notification,
 * become an in-app dialog whose link is kept in lastPushUrl.
 */
package com.welriria.app;

import android.os.Handler;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.function.Result;
import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.pushwoosh.tags.TagsBundle;
import com.welriria.R;
import com.welriria.core.RTWorker;

import app.data.Prefs;
import app.plist.Dictionary;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushWooshManager {
    public static final String showUrlAction = TappedApp.packageName + ".showURL";
    public static PushWooshManager instance;
    public final Pushwoosh pushwoosh;
    /**
     * Overwritten by every visible push handled in the app; it is an empty string when the push
     * has no "l" field.
     */
    public static String lastPushUrl;
    public String registrationId;
    public Dictionary tags;

    public static class RTNotificationServiceExtension extends NotificationServiceExtension {
        private void handlePush( final PushMessage message ) {
            managePush( message );
        }

        private void managePush( final PushMessage message ) {
            if ( message.isSilent() ) {
                final Map<String, Object> dataMap = new HashMap<>();
                // The push's custom data travels to the worker under the single key "pushData".
                dataMap.put( "pushData", message.getCustomData() );
                Data.Builder dBuilder = new Data.Builder();

                Data work = dBuilder.putAll( dataMap ).build();
                OneTimeWorkRequest.Builder rBuilder = new OneTimeWorkRequest.Builder( RTWorker.class );
                rBuilder.setInputData( work );
                OneTimeWorkRequest preLoadRequest = rBuilder.build();
                // The work runs later and independently of this call, so the push handling itself
                // returns at once.
                WorkManager.getInstance( TappedApp.appContext ).enqueue( preLoadRequest );
            } else {
                String customText = "OK";
                String cancelBtnText = null;
                String okActionKey = null;
                String resultString = "Message from " + TappedApp.appName;

                try {
                    JSONObject data = message.toJson();
                    // optString returns "" for a missing key, so the length test below never sees
                    // null.
                    lastPushUrl = data.optString( "l" );

                    // With a link the dialog gets "More…" plus Cancel, and the OK action is
                    // showUrlAction; without one it has a lone OK button and no action keys.
                    if ( lastPushUrl.length() > 0 ) {
                        customText = "More…";
                        cancelBtnText = "Cancel";
                        okActionKey = showUrlAction;
                    }

                    TappedApp.showMessageDialog( resultString, data.optString( "title" ), customText, cancelBtnText, okActionKey, null );

                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }

        // Handle the push inside the app while it is in the foreground or when the push is silent.
        @Override
        public boolean onMessageReceived( final PushMessage message ) {
            if ( isAppOnForeground() || message.isSilent() ) {
                // handlePush runs on the main thread via a posted task instead of on the calling
                // thread.
                new Handler( getApplicationContext().getMainLooper() )
                    .post( () -> handlePush( message ) );

                return true; // so the native push dialog doesn't open
            }

            // Background, non-silent pushes are left to the SDK's own notification; tapping it
            // leads to startActivityForPushMessage.
            return false;
        }

        // Receive PushMessage when user opens the application by tapping a push notification
        @Override
        public void startActivityForPushMessage( final PushMessage message ) {
            super.startActivityForPushMessage( message );
            // Runs after the SDK's default handling, so a tapped notification also shows the
            // in-app dialog or queues the silent work.
            managePush( message );
        }
    }

    public PushWooshManager() {
        pushwoosh = Pushwoosh.getInstance();
        // The cast assumes "pushCode" holds a Dictionary with both code keys.
        Dictionary settings = (Dictionary) TappedApp.resort.resortData.map.get( "pushCode" );

        pushwoosh.setAppId( TappedApp.isDebuggable ? settings.getString( "developmentCode" ) : settings.getString( "productionCode" ) );
        pushwoosh.setSenderId( TappedApp.appContext.getString( R.string.google_projectNumber ) );
    }

    public static PushWooshManager getInstance() {
        // Created on first use; later calls return the same object and its registration id and
        // tags.
        if ( instance == null )
            instance = new PushWooshManager();

        return instance;
    }

    public void registerForPush() {
        if ( pushwoosh != null ) {
            // Turning the preference off unregisters instead. The callback stores the new
            // registration id or clears it on failure, with a toast when the SDK supplied an
            // exception.
            if ( Prefs.isEnabled( "pref_notifications" ) )
                pushwoosh.registerForPushNotifications( result -> {
                    if ( result.isSuccess() )
                        registrationId = result.getData();
                    else {
                        registrationId = null;
                        Exception e = result.getException();

                        if ( e != null ) {
                            e.getMessage();
                            Toast.makeText( TappedApp.appContext, "Unable to register for push notifications", Toast.LENGTH_SHORT ).show();
                        }
                    }
                } );
            else
                pushwoosh.unregisterForPushNotifications();
        }
    }

    // Fetch the current tags from pushwoosh once the previous request succeeded
    public void requestTags( Result result ) {
        // Meant as a completion callback for an earlier Pushwoosh request; only on success does it
        // chain to getTags, which delivers into storeTags.
        if ( result.isSuccess() ) {
            if ( pushwoosh != null )
                pushwoosh.getTags( this::storeTags );
        } else {
            Exception e = result.getException();

            if ( e != null )
                e.getMessage();
        }
    }

    public void storeTags( Result result ) {
        if ( result.isSuccess() ) {
            if ( result.getData() != null ) {
                // The previous tags are replaced wholesale, and each value is stored as its
                // toString(), so {"visits": 3} becomes "visits" mapped to "3". A failed fetch
                // leaves the old tags in place.
                Map<String, Object> tMap = ( (TagsBundle) result.getData() ).getMap();
                tags = new Dictionary();

                for ( Object name: tMap.keySet() )
                    tags.put( (String) name, tMap.get( name ).toString() );
            }
        } else {
            Exception e = result.getException();

            if ( e != null )
                e.getMessage();
        }
    }
}
