/*
 * Builds an alert dialog that asks for either an email address or an access key, chosen by the
 * "accessMode" entry of the resort's address collection. onCreate must run first because
 * onCreateDialog reads the activity it stores. The Send button gets its real handler only after
 * the dialog is shown, and the keyboard's Done action goes through the same static checkAccess. An
 * accepted entry sets the "providedEmail" preference and cancels the dialog. In email mode it also
 * posts the address as JSON.
 */
package app.detail;

import app.plist.Dictionary;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.data.Prefs;
import app.drawable.Ids;
import app.drawable.Layouts;

import com.welriria.app.TappedApp;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;


import org.json.JSONObject;

public class AccessDialog extends DialogFragment
{
    public BaseActivity activity;
    public EditText emailField;
    public AlertDialog dialog;
    /**
     * Read when the fragment is constructed, so the address collection must already be loaded by
     * then.
     */
    public Dictionary dictionary = TappedApp.resort.getAddressCollection();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //Load the view
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(Layouts.accessview, null);
        ImageView imageView = view.findViewById(Ids.homeBackground);
        TextView textView = view.findViewById(Ids.message);

        //Prepare the message
        textView.setText(dictionary.getString("message"));

        //Prepare the image
        int backgroundId = TappedApp.resort.summer ? TappedApp.getDrawableId("homebackground_summer") : 0;
        // A zero id, whether from a non-summer resort or from a summer lookup that returned 0,
        // falls back to the plain "homebackground" drawable.
        backgroundId = backgroundId != 0 ? backgroundId : TappedApp.getDrawableId("homebackground");
        imageView.setImageResource(backgroundId);

        //Prepare the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setTitle(getArguments().getString("pageTitle"));
        // Passing null here leaves the button without a dismissing handler; the validating
        // listener is attached in onShow below.
        builder.setPositiveButton("Send", null);

        //Cancel dialog
        if (dictionary.getString("accessMode").equals("email"))
        {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id) { }
            };
            // Only email mode offers Skip; in key mode the dialog has no negative button.
            builder.setNegativeButton("Skip", clickListener);
            // Records when the email prompt was built, as whole seconds since the epoch narrowed
            // to int.
            Prefs.setInt("emailCheckDate", (int)(System.currentTimeMillis() / 1000L));
        }

        //Custom button click listener
        dialog = builder.create();
        // Replacing the positive button's View listener after show keeps the dialog open on
        // invalid input; checkAccess cancels it itself when the entry is accepted.
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (!AccessDialog.this.checkAccess(AccessDialog.this))
                        {
                            // The error text follows the mode, so any mode other than "email"
                            // reports an invalid access code.
                            String message = AccessDialog.this.dictionary.getString("accessMode").equals("email")
                                    ? "The email address is invalid" : "The access code is invalid";
                            Toast toast = Toast.makeText(AccessDialog.this.activity, message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
            }
        });

        //Dismiss the keyboard when tapping the background
        imageView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // emailField is assigned later in this method, but always before any touch can
                // arrive. Returning true consumes every background touch.
                if (activity.getCurrentFocus() != null)
                {
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getApplicationWindowToken(), 0);
                }
                return true;
            }
        });

        //Prepare the controls
        ImageView logoView = view.findViewById(Ids.logo);
        logoView.setImageResource(TappedApp.getDrawableId(dictionary.getString("logoImage")));
        // The one text field holds the email address in email mode and the access key in key mode.
        emailField = view.findViewById(Ids.name);
        emailField.setHint(dictionary.getString("placeholder"));
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returns false for rejected input, so the editor's default Done handling still
                // runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    return checkAccess(AccessDialog.this);
                else
                    return false;
            }
        });

        return dialog;
    }

    /**
     * Returns true and cancels the dialog only for an accepted entry. It returns false for a
     * rejected entry or for an accessMode that is neither "email" nor "key". Example: with
     * accessMode "key" and accessKey "ABC", the input " ABC " trims to "ABC", matches, and
     * succeeds.
     */
    public static boolean checkAccess(AccessDialog fragment)
    {
        String editString = fragment.emailField.getText().toString().trim();
        if (fragment.dictionary.getString("accessMode").equals("email"))
        {
            if (AppUtils.isValidEmail(editString))
            {
                JSONObject json = new JSONObject();
                try
                {
                    String url = fragment.dictionary.getString("url");
                    json.put("address", fragment.emailField.getText().toString().trim());
                    // The request body is {"address": <trimmed input>} sent to the dictionary's
                    // "url" entry.
                    TappedApp.sessionData.postRequest(url, "application/json; charset=utf-8", json.toString(), new AccessCallback(fragment));
                }
                catch (Exception e)
                {
                    System.out.println(e.getMessage());
                }
                // Reached even when building or sending the request threw, because the catch above
                // only prints the message.
                Prefs.setFlag("providedEmail", true);
                fragment.dialog.cancel();
                return true;
            }
        }
        else if (fragment.dictionary.getString("accessMode").equals("key"))
        {
            if (editString.equals(fragment.dictionary.getString("accessKey")))
            {
                Prefs.setFlag("providedEmail", true);
                fragment.dialog.cancel();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Stored here because onCreateDialog, its listeners and checkAccess's toast all use this
        // activity.
        this.activity = (BaseActivity)getActivity();
    }
}
