/*
 * Shows an alert dialog built from intent extras: "title", "message", up to two buttons "button1"
 * and "button2", and optional "broadcast1" and "broadcast2" paired with them. A newly delivered
 * intent replaces the current dialog. A local broadcast with dismissAction, or a tap on either
 * button, finishes the activity and sets the static dialogVisible flag back to false.
 */
package com.welriria.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welriria.app.TappedApp;

import app.drawable.DrawableResources;
import app.drawable.Layouts;

public class MessageDialogController extends AppCompatActivity {
    /**
     * The action is the app's package name followed by ".dismiss".
     */
    public static final String dismissAction = TappedApp.packageName + ".dismiss";
    public AlertDialog dialog;
    /**
     * Static, so it is shared by every instance and read without a reference to one; it is true
     * from show until a button or the dismiss broadcast ends the dialog.
     */
    static public boolean dialogVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_message);
        Intent intent = getIntent();
        showDialog(intent);
        IntentFilter filter = new IntentFilter();
        filter.addAction(dismissAction);
        // Registration here is paired with the unregister call in onDestroy.
        TappedApp.localBroadcastManager.registerReceiver(dismissReceiver, filter);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A later intent rebuilds the dialog in place instead of stacking a second one.
        showDialog(intent);
    }

    @Override
    public void onDestroy() {
        TappedApp.localBroadcastManager.unregisterReceiver(dismissReceiver);
        // dialog is non-null here because onCreate always runs showDialog, which always creates
        // one.
        dialog.dismiss();
        super.onDestroy();
    }

    public BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            dialogVisible = false;
            finish();
        }
    };

    public final void showDialog(Intent intent) {
        String button1 = intent.getStringExtra("button1");
        String button2 = intent.getStringExtra("button2");

        // Dismissing the old dialog first keeps at most one visible.
        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(DrawableResources.ic_launcher);
        // Back presses and outside taps cannot close it; if both button extras are missing, only
        // the dismiss broadcast can.
        builder.setCancelable(false);
        String titleString = intent.getStringExtra("title");
        if (titleString != null)
            builder.setTitle(titleString);
        String messageString = intent.getStringExtra("message");
        if (messageString != null)
            builder.setMessage(messageString);
        if (button1 != null) {
            final String broadcast1 = intent.getStringExtra("broadcast1");
            builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialogVisible = false;
                    // The paired broadcast is still sent after finish(), because finish only
                    // schedules the activity to close.
                    finish();
                    if (broadcast1 != null)
                        TappedApp.sendNoteBroadcast(broadcast1, -1);
                }
            });
        }
        if (button2 != null) {
            final String broadcast2 = intent.getStringExtra("broadcast2");
            builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialogVisible = false;
                    finish();
                    if (broadcast2 != null)
                        TappedApp.sendNoteBroadcast(broadcast2, -1);
                }
            });
        }

        dialog = builder.create();
        // The flag is raised just before the dialog is shown, so it is true for every visible
        // dialog.
        dialogVisible = true;
        dialog.show();
    }
}
