/*
 * Handles a link that opens this activity. The URI scheme must equal TappedApp.urlScheme, and then
 * the host picks the action: "rtglympse" shows a message, starts BrirotoManager and forwards the
 * full link to it, while a host containing "mobileticket" redeems the query string through the
 * shared TicketManager and reports the outcome. Each path shows a non-cancelable dialog whose OK
 * button finishes the activity. Any other link shows no dialog and leaves the activity open.
 */
package com.welriria.activity;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welriria.app.BrirotoManager;
import com.welriria.app.TappedApp;

import app.data.TicketManager;
import app.drawable.DrawableResources;
import app.drawable.Layouts;

public class FriendDialogController extends AppCompatActivity {
    public AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_message);
        Uri uri = getIntent().getData();
        // A launch without data leaves scheme and host null, so neither branch runs.
        String scheme = uri != null ? uri.getScheme() : null;
        String host = uri != null ? uri.getHost() : null;
        if (scheme != null && host != null && scheme.equals(TappedApp.urlScheme) && host.equals("rtglympse")) {
            showMessageDialog("A New Briroto is Installed");
            BrirotoManager.getInstance().start(TappedApp.appContext);
            BrirotoManager.getInstance().openLink(uri.toString());
        }
        else if (scheme != null && host != null && scheme.equals(TappedApp.urlScheme) && host.contains("mobileticket")) {
            // The shared TicketManager is created lazily on the first ticket link.
            if (TicketManager.shared == null)
                TicketManager.shared = new TicketManager();
            int result = TicketManager.shared.redeemTicket(uri.getQuery());
            // 0 means installed and -1 already saved; any other code, for example 2, is reported
            // as a failure.
            if (result == 0)
                showMessageDialog("A New Ticket Is Installed");
            else if (result == -1)
                showMessageDialog("This Ticket Is Already Saved");
            else
                showMessageDialog("The Ticket Could Not Be Installed");
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving its window when the activity is
        // destroyed.
        if (dialog != null)
            dialog.dismiss();

        super.onDestroy();
    }

    public final void showMessageDialog(String message) {
        // Dismissing the previous dialog keeps at most one on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(DrawableResources.ic_launcher);
        builder.setCancelable(false);
        // the text is shown as the dialog title
        builder.setTitle(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK finishes the whole activity, not only the dialog; back presses and outside
                // taps cannot close it because cancel is disabled.
                finish();
            }
        });

        dialog = builder.create();
        dialog.show();
    }
}
