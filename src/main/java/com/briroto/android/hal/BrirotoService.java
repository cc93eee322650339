/*
 * Runs as an Android started service that connects a notifier to a shared session object and turns
 * JSON-encoded intent actions into session events, broadcasts or an app launch. onCreate records
 * the running instance in a static field, or stops at once when no session exists and no stored
 * expiry time lies ahead. Each start calls initializeHandler, which needs both that instance and
 * the static session, and then handleAction. initializeHandler builds one notifier, creates
 * notification channels and registers the notifier as a listener on the session's sources;
 * onDestroy removes those listeners and cancels its notifications. The static factory methods
 * build the action strings that handleAction later parses.
 */
package com.briroto.android.hal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import app.core.EventSource;
import app.device.StringUtils;
import app.drawable.StringIds;
import app.device.NotificationIcons;
import app.device.SynchronizedMap;
import app.device.ContextHolder;
import app.location.api.RuleFilter;
import app.notification.NotificationListener;
import app.notification.BrirotoNotifier;
import app.sync.JsonValue;
import app.sync.HistoryManager;
import app.sync.DiagnosticsReporter;
import app.sync.BatteryManager;
import app.sync.CardManager;
import app.sync.CardManager2;
import app.sync.MapHost;
import app.sync.Session2;
import app.sync.ExpiringRecord;
import app.sync.TimeFormat;
import app.sync.Connection;
import app.sync.Ticket;
import app.sync.Log2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Clients reach this service only through start intents, since onBind returns null; shared state
 * lives in the static fields at the end of the class.
 */
public class BrirotoService
    extends Service
{
    public static boolean isEnabled()
    {
        return true;
    }

    public static boolean isActive()
    {
        return true;
    }

    public static boolean isDebugMode()
    {
        return false;
    }

    /**
     * The intent is explicit and limited to this package, so only this service receives it;
     * handleAction later sends it to a broadcast receiver or to the app's launch activity.
     */
    public static Intent createNotificationIntent(Context context)
    {
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setPackage(context.getPackageName());
        // handleAction only accepts actions that begin with {"BRIROTO_ACTION, so that key must
        // stay first in this JSON.
        intent.setAction("{\"BRIROTO_ACTION\":\"notification\"}");
        return intent;
    }

    /**
     * The id is appended as a bare JSON number, so notificationId 7 gives
     * {"BRIROTO_ACTION":"card_message","nid":7}, which handleAction reads back with getLong. The
     * message id goes in an extra because it is a string that is not placed in the JSON.
     */
    public static Intent createCardMessageIntent(Context context, String messageId, int notificationId)
    {
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("{\"BRIROTO_ACTION\":\"card_message\",\"nid\":" + notificationId + "}");
        intent.putExtra("MESSAGE_ID", messageId);
        return intent;
    }

    @Override
    public void onCreate()
    {
        Log2.log(1, "BrirotoService.onCreate()");
        super.onCreate();

        // This is set before the check below, so instance stays non-null even when the service
        // stops itself, until onDestroy clears it.
        instance = this;
        if (null == s_briroto)
        {
            // Without a running instance, keep going only while a stored expire time lies in the future
            SharedPreferences prefs = getSharedPreferences("com.briroto.android.v2.preferences", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            // The current time is the default, so a missing key gives now > now, which is false,
            // and the service stops. A stored value of now + 60000 keeps it running.
            boolean isStopTimeSet = (prefs.getLong("latest_expire_time_v2", now) > now);
            if (!isStopTimeSet)
            {
                Log2.log(3, "[BrirotoService.onCreate] Service stopped itself");
                // Returning here skips the STARTED broadcast, so receivers hear of a start only
                // when the service really stays up.
                stopSelf();
                return;
            }
        }


        Intent brirotoServiceStarted = new Intent();
        brirotoServiceStarted.setPackage(getPackageName());
        brirotoServiceStarted.setAction("com.briroto.android.hal.service.STARTED");
        sendBroadcast(brirotoServiceStarted);
    }

    @Override
    public void onDestroy()
    {
        Log2.log(1, "BrirotoService.onDestroy()");
        try
        {
            // Any exception from the superclass is swallowed so the listener teardown below still
            // runs.
            super.onDestroy();
        }
        catch (Throwable t)
        {
        }

        // Teardown undoes the registrations made in initializeHandler, so it runs only when a
        // notifier was built.
        if (null != s_handler)
        {
            BrirotoNotifier notifier = (BrirotoNotifier)s_handler;
            BrirotoNotifier.ForegroundNotification current = notifier.foregroundNotification;
            if (null != current)
            {
                current.cancelTimer();
            }
            EventSource briroto = notifier.controller;
            if (null != briroto)
            {
                EventSource userSource = ((Session2)briroto).getUserManager().localUser;
                if (null != userSource)
                {
                    userSource.removeListener(notifier);
                }
                EventSource cacheSource = ((Session2)notifier.controller).getBatteryManager();
                if (null != cacheSource)
                {
                    cacheSource.removeListener(notifier);
                }
                Connection accountMgr = ((Session2)briroto).getHistoryManager();
                if (null != accountMgr)
                {
                    // The listener is removed from each ticket held by the history manager, the
                    // same set it was added to.
                    Iterator<app.core.Ticket> ticketIterator = ((HistoryManager)accountMgr).tickets.iterator();
                    while (ticketIterator.hasNext())
                    {
                        ticketIterator.next().removeListener(notifier);
                    }
                }
                EventSource cardSource = ((Session2)briroto).getCardManager();
                if (null != cardSource)
                {
                    // Each card's location and then the card manager itself lose the listener, in
                    // the order initializeHandler added them.
                    Iterator<CardManager> cardIterator = ((CardManager2)cardSource).cards.iterator();
                    while (cardIterator.hasNext())
                    {
                        cardIterator.next().getLocation().removeListener(notifier);
                    }
                    cardSource.removeListener(notifier);
                }
                notifier.controller.removeListener(notifier);
                // Clearing the controller leaves the notifier with no session reference once the
                // service is gone.
                notifier.controller = null;
            }
            notifier.updateReceivedNotification(0);
            notifier.updateRequestNotification(0);
            notifier.updateGroupInviteNotification(0);
            BrirotoNotifier.ForegroundNotification status = notifier.foregroundNotification;
            if (null != status)
            {
                notifier.removeNotification(status.notificationId);
            }
            // The values are copied into a list first, so the loop keeps working even if cancel2
            // removes entries from the map.
            Iterator iterator = new ArrayList<>(notifier.eventNotifications.values()).iterator();
            while (iterator.hasNext())
            {
                ((BrirotoNotifier.EventNotification)iterator.next()).cancel2();
            }
            Iterator messageIterator = new ArrayList<>(notifier.messageNotifications.values()).iterator();
            while (messageIterator.hasNext())
            {
                ((BrirotoNotifier.MessageNotification)messageIterator.next()).cancel2();
            }
            notifier.service = null;
            // With s_handler cleared, the next start can build a fresh notifier in
            // initializeHandler.
            s_handler = null;
        }

        // Once instance is null, initializeHandler returns early until a new onCreate runs.
        instance = null;
    }

    @Override
    public void onLowMemory()
    {
        // Records a "memory" diagnostics event with state "low" and the session's active flag.
        // Nothing is recorded without a session, a battery manager or a host.
        Log2.log(5, "BrirotoService.onLowMemory()");

        if(null == s_briroto){
            return;
        }

        EventSource mgr = ((Session2)s_briroto).getBatteryManager();
        if (null != mgr)
        {
            BatteryManager cacheManager = (BatteryManager)mgr;
            StringUtils.check(cacheManager);
            if (null != cacheManager.host)
            {
                JsonValue diagnostics = new JsonValue(2);
                SynchronizedMap<String, RuleFilter> properties = diagnostics.members;
                // Each put is guarded on the members map, so a value without one still goes to
                // addEventData, only empty.
                if (null != properties)
                {
                    diagnostics.putString("state", "low");
                }
                String platform = ((Session2)cacheManager.host).active ? "active" : "inactive";
                SynchronizedMap<String, RuleFilter> platformProperties = diagnostics.members;
                if (null != platformProperties)
                {
                    diagnostics.putString("platform", platform);
                }
                ((Session2)cacheManager.host).diagnostics.addEventData(null, "memory", diagnostics);
            }
        }
        // The early return for a missing session skips this call. Every other path reaches it.
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent)
    {
        Log2.log(1, "BrirotoService.onRebind(" + intent + ")");
        super.onRebind(intent);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Log2.log(1, "BrirotoService.onStartCommand(" + intent + ", " + startId + ")");
        // Every Throwable from start handling is dropped, so a bad intent cannot crash the
        // service.
        try
        {
            super.onStart(intent, startId);
            // This runs on every start, but once a notifier exists it returns straight away.
            initializeHandler();
            // After a sticky restart the system delivers a null intent, which is why this check is
            // needed.
            if (null != intent)
            {
                handleAction(intent);
            }
        }
        catch (Throwable t)
        {
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log2.log(1, "BrirotoService.onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        // START_STICKY asks the system to recreate the service after it is killed, so onStart must
        // handle the null intent that follows.
        onStart(intent, startId);
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log2.log(1, "BrirotoService.onUnbind(" + intent + ")");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        Log2.log(1, "BrirotoService.onBind(" + arg0 + ")");
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log2.log(1, "BrirotoService.onTaskRemoved(" + newConfig + ")");
        super.onConfigurationChanged(newConfig);
    }


    public final void handleAction(Intent intent)
    {
        String action = intent.getAction();
        // A cheap prefix test rejects foreign actions before any parsing. This is why the factory
        // methods put the BRIROTO_ACTION key first.
        if (StringUtils.isEmpty(action) || !action.startsWith("{\"BRIROTO_ACTION"))
        {
            return;
        }

        RuleFilter json = TimeFormat.parse(action);
        // Text that fails to parse is ignored with no error.
        if (null == json)
        {
            return;
        }

        JsonValue briroto = (JsonValue)json;
        String type = briroto.getString("BRIROTO_ACTION");
        String tickedId = briroto.getString("tid");
        // The long is narrowed to int, so values outside the int range wrap around.
        int notificationId = (int)briroto.getLong("nid");
        if (StringUtils.isEmpty(type))
        {
            return;
        }


        Log2.log(3, "[BRIROTO_ACTION] type: " + type + ", ticket: " + tickedId + ", notification: " + notificationId);
        // Types match ignoring case, so "Expire" and "EXPIRE" take this branch too.
        if (type.equalsIgnoreCase("expire"))
        {
            // Without a ticket id, an expire action does nothing, not even the event below.
            if (!StringUtils.isEmpty(tickedId))
            {
                MapHost brirotoInstance = s_briroto;
                if (brirotoInstance != null)
                {
                    Connection accountMgr = ((Session2)brirotoInstance).getHistoryManager();
                    if (accountMgr != null)
                    {
                        Ticket ticket = (Ticket)((HistoryManager)accountMgr).getTicketById(tickedId);
                        if (null != ticket)
                        {
                            ticket.startTicket(0L, null, null);
                        }
                    }

                    // The notification id is boxed as a Long payload. The clear and card_message
                    // branches fire the same event with the same arguments.
                    s_briroto.onEvent(
                        s_briroto,
                        131074,
                        32,
                        Long.valueOf(notificationId));
                }
            }
        }
        else if (type.equalsIgnoreCase("clear"))
        {
            if (s_briroto != null)
            {
                s_briroto.onEvent(
                    s_briroto,
                    131074,
                    32,
                    Long.valueOf(notificationId));
            }
        }
        else if (type.equalsIgnoreCase("notification"))
        {
            // Broadcast when a receiver handles the action, otherwise launch the app
            List<ResolveInfo> listeners = ContextHolder.queryReceivers(this, "com.briroto.android.hal.service.NOTIFICATION");
            // A null or empty receiver list both lead to the launch intent.
            if (listeners == null || listeners.size() == 0)
            {
                // getLaunchIntentForPackage returns null when the package has no launcher
                // activity.
                Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(home);
            }
            else
            {
                Intent notification = new Intent();
                notification.setPackage(getPackageName());
                notification.setAction("com.briroto.android.hal.service.NOTIFICATION");
                sendBroadcast(notification);
            }
        }
        else if (type.equalsIgnoreCase("request_response"))
        {
            // Without extras there is no pending-request key, so the action ends here.
            Bundle bundle = intent.getExtras();
            if (null == bundle)
            {
                return;
            }

            String pendingRequest = bundle.getString("PENDING_REQUEST");
            ExpiringRecord request = pendingRequests.get(pendingRequest);
            // The request is sent only when the key maps to a stored record and a session exists.
            if (null != request && null != s_briroto)
            {
                ((Session2)s_briroto).sendTicket(request);
            }
        }
        else if (type.equalsIgnoreCase("card_message"))
        {
            Bundle bundle = intent.getExtras();
            // A card_message with no extras fires neither the event nor the broadcast.
            if (null == bundle)
            {
                return;
            }

            if (s_briroto != null)
            {
                s_briroto.onEvent(
                        s_briroto,
                        131074,
                        32,
                        Long.valueOf(notificationId));
            }
            // Pass the message id on to the app
            String messageId = bundle.getString("MESSAGE_ID");
            // The broadcast goes out even when no session exists, so the app still gets the
            // message id.
            Intent cardMessage = new Intent("com.briroto.android.CARD_MESSAGE");
            cardMessage.setPackage(getPackageName());
            cardMessage.putExtra("MESSAGE_ID", messageId);
            sendBroadcast(cardMessage);
        }

    }

    /**
     * Returns early if a notifier already exists, or if the service instance or the session is
     * missing. Because of this, repeated calls register listeners only once between onDestroy
     * calls.
     */
    public static void initializeHandler()
    {
        if (null != s_handler || null == instance || null == s_briroto)
        {
            return;
        }

        s_handler = new BrirotoNotifier();
        BrirotoNotifier notifier = (BrirotoNotifier)s_handler;
        notifier.service = instance;
        notifier.controller = s_briroto;
        notifier.iconResolver = new NotificationIcons();

        // Notification channels are needed from Android O on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = notifier.getNotificationManager();
            String title = notifier.service.getString(StringIds.remaining_title_briroto);
            NotificationChannel channel = new NotificationChannel("briroto_channel", title, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.setDescription("Briroto notification");
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // The first value is the delay before vibrating, and the values after it alternate
            // between on and off durations in milliseconds.
            channel.setVibrationPattern(new long[]{0L, 50L, 30L, 50L, 70L, 50L, 30L, 50L});
            manager.createNotificationChannel(channel);
            NotificationChannel messageChannel = new NotificationChannel("briroto_message_channel", "Briroto message", NotificationManager.IMPORTANCE_HIGH);
            messageChannel.enableLights(true);
            messageChannel.setDescription("Briroto message notification");
            messageChannel.setLightColor(Color.BLUE);
            messageChannel.enableVibration(true);
            messageChannel.setVibrationPattern(new long[]{0L, 50L, 30L, 50L, 70L, 50L, 30L, 50L});
            manager.createNotificationChannel(messageChannel);
            NotificationChannel userMessageChannel = new NotificationChannel("briroto_user_msg_channel",
                    "Briroto user messages", NotificationManager.IMPORTANCE_DEFAULT);
            userMessageChannel.enableLights(true);
            userMessageChannel.setDescription("Briroto user message notification");
            userMessageChannel.setLightColor(Color.BLUE);
            userMessageChannel.enableVibration(true);
            userMessageChannel.setVibrationPattern(new long[]{0L, 50L, 30L, 50L, 70L, 50L, 30L, 50L});
            manager.createNotificationChannel(userMessageChannel);
        }

        // The notifier listens to the session, each ticket, each card location, the card manager,
        // the local user and the battery manager. onDestroy removes it from the same set.
        notifier.controller.addListener(notifier);
        Connection accountMgr = ((Session2)notifier.controller).getHistoryManager();
        if (null != accountMgr)
        {
            // Only tickets and cards present at this moment get the listener. Ones added later are
            // not covered by this loop.
            Iterator<app.core.Ticket> iterator = ((HistoryManager)accountMgr).tickets.iterator();
            while (iterator.hasNext())
            {
                iterator.next().addListener(notifier);
            }
        }
        EventSource cardSource = ((Session2)notifier.controller).getCardManager();
        if (null != cardSource)
        {
            Iterator<CardManager> iterator = ((CardManager2)cardSource).cards.iterator();
            while (iterator.hasNext())
            {
                iterator.next().getLocation().addListener(notifier);
            }
            cardSource.addListener(notifier);
        }
        EventSource userSource = ((Session2)notifier.controller).getUserManager().localUser;
        if (null != userSource)
        {
            userSource.addListener(notifier);
        }
        EventSource cacheSource = ((Session2)notifier.controller).getBatteryManager();
        if (null != cacheSource)
        {
            cacheSource.addListener(notifier);
        }
    }

    /**
     * Holds the running service between onCreate and onDestroy. initializeHandler returns early
     * while it is null.
     */
    public static BrirotoService instance;
    /**
     * Keyed by the PENDING_REQUEST extra that request_response actions carry.
     */
    public static Map<String, ExpiringRecord> pendingRequests;

    /**
     * The shared session object. When it is null, onCreate may stop the service, and every session
     * event or handler setup is skipped.
     */
    public static MapHost s_briroto;
    /**
     * Non-null only between a successful initializeHandler and onDestroy, and onDestroy casts it
     * to BrirotoNotifier.
     */
    public static NotificationListener s_handler;

}
