/*
 * Asks for a group name in an alert dialog and, by the mode set in newInstance, either sends a
 * ticket for that name or looks the group up and shows its members. The positive button starts
 * disabled and is enabled only while the text passes isValidGroupName. onCreate sets host and
 * joining, which onCreateDialog needs; DialogFragment calls onCreate first.
 */
package app.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.welriria.app.BrirotoManager;

import app.base.BaseActivity;
import app.data.AppUtils;
import app.drawable.Ids;
import app.drawable.Layouts;

import app.core.EventSource;
import app.sync.CardContainer;
import app.sync.Session2;

//----------------------------------------------------------------------------------------------
public class GroupNameDialogFragment extends DialogFragment
{
    /**
     * Found in the inflated view in onCreateDialog and read later by the click listener and the
     * text watcher.
     */
    public EditText groupNameField;
    public BaseActivity host;
    /**
     * True for "join" mode; picks both the button label and the action.
     */
    public boolean joining;
    /**
     * Set in view mode; when non-null after the pop, the members screen is shown.
     */
    public CardContainer viewed;
    //----------------------------------------------------------------------------------------------
    public static GroupNameDialogFragment newInstance(String title, String mode)
    {
        GroupNameDialogFragment frag = new GroupNameDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        // Any mode other than "join" becomes view mode; only this boolean is stored.
        args.putBoolean("mode", mode.equals("join"));
        args.putString("pageTitle", title);
        return frag;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Inflated with no parent because the AlertDialog hosts the view.
        View view = host.getLayoutInflater().inflate(Layouts.glympsegroupnameview, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(host);
        builder.setView(view);
        Bundle args = getArguments();
        String title = args.getString("pageTitle");
        builder.setTitle(title);
        builder.setMessage("Enter the name of the group");
        String okString = joining ? "Join" : "View";
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Join sends a ticket for the typed name. View looks the group up and calls
                // group.addListener(mgr) only if a group is found. Either way, the back stack pops to
                // "BrirotoGroupViewController".
                if (joining) {
                    BrirotoManager mgr = BrirotoManager.getInstance();
                    mgr.sendTicket(groupNameField.getText().toString());
                }
                else {
                    BrirotoManager mgr = BrirotoManager.getInstance();
                    String groupId = groupNameField.getText().toString();
                    EventSource group = ((Session2) mgr.briroto).getGroupManager().getOrCreateGroup(groupId, true);
                    if (group != null)
                        group.addListener(mgr);
                    viewed = (CardContainer) group;
                }
                host.popBackStack("BrirotoGroupViewController");
                // A viewed group's members are shown over the Briroto list.
                if (viewed != null) {
                    GroupMembersFragment members = new GroupMembersFragment();
                    // GroupMembersFragment.onCreate reads this "groupID" to look the group up.
                    members.args.putString("groupID", viewed.getName());
                    host.showFragmentWithTitle(members, "brirotoGroup");
                }
            }
        };
        builder.setPositiveButton(okString, listener);
        // The cancel button does nothing else; the AlertDialog dismisses itself on either button.
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setNegativeButton("Cancel", listener);
        AlertDialog dialog = builder.create();
        groupNameField = (EditText) view.findViewById(Ids.groupName);
        // Buttons exist only once the dialog is shown, so the button setup waits for onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                // Stays disabled until an edit produces a name that passes validation.
                AppUtils.setEnabled(button, false);
                groupNameField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        BrirotoManager mgr = BrirotoManager.getInstance();
                        String groupId = s.toString();
                        // Runs on every edit, so the button's enabled state always follows the
                        // current text's isValidGroupName(groupId) result.
                        boolean ok = ((Session2) mgr.briroto).getGroupManager().isValidGroupName(groupId);
                        AppUtils.setEnabled(button, ok);
                    }
                });
            }
        });
        return dialog;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        host = (BaseActivity)getActivity();
        joining = getArguments().getBoolean("mode");
    }
}
