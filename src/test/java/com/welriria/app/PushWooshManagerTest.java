package com.welriria.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;
import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.activity.MessageDialogController;
import com.welriria.apis.WebViewController;

import app.data.Prefs;
import app.drawable.Ids;

import feeds.FeedServer;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushWooshManagerTest {

    /** What the push service does with a push: hand it to the extension the manifest names. */
    static boolean receive(JSONObject push) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .getApplicationInfo(TappedApp.packageName, PackageManager.GET_META_DATA)
                .metaData.getString("com.pushwoosh.notification_service_extension");
        NotificationServiceExtension extension = (NotificationServiceExtension)Class.forName(name).getDeclaredConstructor().newInstance();
        boolean handled = extension.onMessageReceived(new PushMessage(push));
        shadowOf(getMainLooper()).idle();
        return handled;
    }

    @Test
    public void aPushInTheForegroundShowsItsMessageWhoseMoreButtonOpensItsPage() throws Exception {
        IconViewController home = Robolectric.buildActivity(IconViewController.class).setup().get();
        assertTrue(receive(new JSONObject().put("title", "Torchlight parade at 6").put("l", "http://localhost:18088/torchlight.html")));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MessageDialogController message = Robolectric.buildActivity(MessageDialogController.class, started).setup().get();
        assertEquals("Message from Sugarbush", ((TextView)message.dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Torchlight parade at 6", ((TextView)message.dialog.findViewById(android.R.id.message)).getText().toString());
        message.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        WebViewController page = (WebViewController)home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
        assertEquals("http://localhost:18088/torchlight.html", shadowOf(page.wView).getLastLoadedUrl());
    }

    @Test
    public void aSilentPushFetchesAndStoresTheConfiguration() throws Exception {
        HttpServer feeds = FeedServer.start(Paths.get("stubs/feeds"), FeedServer.PORT);
        try {
            Prefs.prefs.edit().remove("configurationDictionary").remove("configurationValidDate").commit();
            assertTrue(receive(new JSONObject().put("silent", true).put("u", "{\"refresh\":\"configuration\"}")));
            for (int i = 0; i < 100 && Prefs.getIntPref("configurationValidDate") == 0; i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            assertTrue(Prefs.getString("configurationDictionary").contains("pass-pickup-2026"));
        } finally {
            feeds.stop(0);
        }
    }
}
