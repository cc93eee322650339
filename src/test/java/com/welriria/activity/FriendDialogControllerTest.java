package com.welriria.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.welriria.app.TappedApp;

import app.data.TicketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
