package com.welriria.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welriria.app.BrirotoManager;
import com.welriria.app.TappedApp;

import app.data.TicketManager;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sync.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class FriendDialogControllerTest {

    @Test
    public void aLiftTicketLinkWithABadCodeIsRefused() {
        Uri link = Uri.parse(TappedApp.urlScheme + "://mobileticket?tickcode=AAAAAAAA");
        FriendDialogController screen = Robolectric.buildActivity(FriendDialogController.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        shadowOf(getMainLooper()).idle();

        TextView title = screen.dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("The Ticket Could Not Be Installed", title.getText().toString());
        assertTrue(TicketManager.shared.tickets.isEmpty());
    }

    @Test
    public void openedWithoutALinkItShowsNoDialog() {
        FriendDialogController screen = Robolectric.buildActivity(FriendDialogController.class).setup().get();
        assertEquals(null, screen.dialog);
    }

    static JSONObject asFriend(String path, String token) throws Exception {
        HttpURLConnection call = (HttpURLConnection)new URL("http://127.0.0.1:" + SyncServer.PORT + "/v2/" + path).openConnection();
        call.setRequestMethod("POST");
        if (token != null)
            call.setRequestProperty("Authorization", "Bearer " + token);
        return new JSONObject(new String(call.getInputStream().readAllBytes())).getJSONObject("response");
    }

    @Test
    public void aSharingLinkOpensTheSharedLocationInTheRunningEngine() throws Exception {
        HttpServer server = SyncServer.start(SyncServer.PORT);
        try {
            // A friend shares a ticket as a link.
            JSONObject account = asFriend("account/create?api_key=friend", null);
            String token = asFriend("account/login?id=" + account.getString("id") + "&password=" + account.getString("password"), null).getString("access_token");
            String ticket = asFriend("users/self/create_ticket?duration=3600000", token).getString("id");
            String code = asFriend("tickets/" + ticket + "/create_invite?type=link", token).getString("code");

            BrirotoManager.instance = null;  // a fresh process has no engine yet (Robolectric keeps statics)
            BrirotoManager.getInstance();  // the app's engine starts and fetches the service's config first
            for (int i = 0; i < 60; i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            Uri link = Uri.parse(TappedApp.urlScheme + "://rtglympse/" + code);
            FriendDialogController screen = Robolectric.buildActivity(FriendDialogController.class,
                    new Intent(Intent.ACTION_VIEW, link)).setup().get();
            TextView title = screen.dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            assertEquals("A New Briroto is Installed", title.getText().toString());

            JSONObject invite = null;
            for (int i = 0; i < 100 && (invite == null || invite.getInt("viewers") == 0); i++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
                invite = asFriend("tickets/" + ticket, token).getJSONArray("invites").getJSONObject(0);
            }
            assertEquals(1, invite.getInt("viewers"));
        } finally {
            server.stop(0);
        }
    }
}
