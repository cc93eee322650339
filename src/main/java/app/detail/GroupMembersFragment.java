/*
 * Lists a group's members from BrirotoManager. Section 0 is a single invite row, and section 1,
 * present only when the group has members, has one row per member with a nickname and ticket
 * status. group is fetched by groupId in onCreate and again on every onResume and whenever the
 * local receiver, registered in onResume and unregistered in onPause, hears a member or ticket
 * change. viewTypeAt returns the section, so holderForType builds an invite or member cell from
 * it.
 */
package app.detail;

import app.plist.ObjectArray;
import app.plist.NumberValue;
import app.plist.Dictionary;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welriria.app.BrirotoManager;
import com.welriria.app.TappedApp;

import app.drawable.Ids;

public class GroupMembersFragment extends TableFragment
{
    /**
     * Read from args "groupID" and used as the key for every getUserById lookup.
     */
    public String groupId;
    /**
     * Replaced on each reload; its "brirotoGroupMembers" array drives the section and row counts.
     */
    public Dictionary group;
    /**
     * Holds both change actions; built in onCreate and passed to registerReceiver in onResume.
     */
    public IntentFilter filter;
    //----------------------------------------------------------------------------------------------
    public BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions lead to the same full reload.
            if (BrirotoManager.groupMemberChangedAction.equals(intent.getAction()) ||
                BrirotoManager.ticketChangedAction.equals(intent.getAction()))
                reloadGroup();
        }
    };
    //----------------------------------------------------------------------------------------------
    public class GroupInviteCell extends SimpleCell
    {
        @Override
        public void bind(IndexPath path)
        {
            label.setText("Invite Others to Join the Group");
        }
    }
    //----------------------------------------------------------------------------------------------
    public class GroupMemberCell extends SubtitleCell
    {
        @Override
        public void bind(IndexPath path)
        {
            Dictionary dict = dictionaryForSectionRow(path);
            // Each member dictionary must hold a brirotoUserTicket with a brirotoTicketState
            // number, otherwise the casts below throw.
            Dictionary ticket = (Dictionary)dict.map.get("brirotoUserTicket");
            String nickName = dict.getString("brirotoNickname");
            label.setText((nickName != null) ? nickName : "");
            String detailText = "";
            int state = (int)((NumberValue)ticket.map.get("brirotoTicketState")).value;
            NumberValue expiresValue = (NumberValue)ticket.map.get("brirotoTicketExpires");
            int minutesLeft = BrirotoManager.getInstance().minutesRemaining(expiresValue);
            // Bit 64 wins and shows "Expired … ago."; otherwise the time left appears only when
            // bit 1 is clear and minutesLeft is positive. E.g. state 0 with 30 minutes remaining
            // gives formatMinutes(30) plus " left.".
            if ((state & 64) != 0) {
                detailText = detailText +
                        String.format("Expired %s ago.", BrirotoManager.getInstance().formatMinutes(minutesLeft));
            }
            else if ((state & 1) == 0 && minutesLeft > 0) {
                String timeLeft = BrirotoManager.getInstance().formatMinutes(minutesLeft);
                detailText = detailText + String.format("%s left.", timeLeft);
            }
            // The update part starts with a space, so with no ticket text the detail begins with "
            // Updated".
            NumberValue updateValue = (NumberValue)dict.map.get("brirotoUserUpdated");
            if (updateValue != null) {
                minutesLeft = BrirotoManager.getInstance().minutesRemaining(updateValue);
                String updatedAgo = BrirotoManager.getInstance().formatMinutes(minutesLeft);
                detailText = detailText + String.format(" Updated %s ago.", updatedAgo);
            }
            detail.setText(detailText);
        }
    }
    //----------------------------------------------------------------------------------------------
    public Dictionary dictionaryForSectionRow(IndexPath path)
    {
        Dictionary dict = null;
        // Only section 1 holds members; the invite row gets null.
        if (path.section == 1) {
            ObjectArray members = (ObjectArray) group.map.get("brirotoGroupMembers");
            dict = (Dictionary) members.get(path.row);
        }
        return dict;
    }
    //----------------------------------------------------------------------------------------------
    public void reloadGroup() {
        // dataUpdated makes the table re-query the counts from the new group.
        group = BrirotoManager.getInstance().getUserById(groupId);
        dataUpdated();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public CellHolder holderForType(int type)
    {
        if (type == 0)
            return new GroupInviteCell();
        else
            return new GroupMemberCell();

    }
    //----------------------------------------------------------------------------------------------
    @Override
    public int numberOfRowsInSection(int section)
    {
        // The invite row is always present.
        if (section == 0)
            return 1;
        int result = 0;
        ObjectArray arr = (ObjectArray)group.map.get("brirotoGroupMembers");
        if (arr != null)
            result = arr.size();
        return result;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public int numberOfSections()
    {
        // With a missing or empty member array only the invite section remains, so the "Group
        // Members" header is dropped as well.
        ObjectArray arr = (ObjectArray)group.map.get("brirotoGroupMembers");
        if (arr == null || arr.size() == 0)
            return 1;
        return 2;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        filter = new IntentFilter(BrirotoManager.groupMemberChangedAction);
        filter.addAction(BrirotoManager.ticketChangedAction);
        Bundle args = this.args;
        groupId = args.getString("groupID");
        // Puts the table in grouped style.
        isGrouped = true;
        String title = String.format("Group %s", groupId);
        // E.g. groupId "hikers" gives the page title "Group hikers".
        args.putString("pageTitle", title);
        // Looked up here so the counts work before onResume runs.
        group = BrirotoManager.getInstance().getUserById(groupId);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with registration in onResume, so no reloads run while paused.
        TappedApp.localBroadcastManager.unregisterReceiver(updateReceiver);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();
        TappedApp.localBroadcastManager.registerReceiver(updateReceiver, filter);
        // Fetched again because broadcasts sent while paused were never received.
        group = BrirotoManager.getInstance().getUserById(groupId);
        dataUpdated();
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void tappedAt(IndexPath path)
    {
        // The invite row invites others; a member's row follows that friend on the trail map.
        if (path.section == 0) {
            BrirotoManager mgr = BrirotoManager.getInstance();
            mgr.sendGroupInvite(group.getString("brirotoGroupID"), host);
        }
        else {
            // The member is added by its brirotoUserID before leaving this screen.
            BrirotoManager.getInstance().addUser(dictionaryForSectionRow(path).getString("brirotoUserID"));
            host.popBackStack("MapScrollViewController");
            // Runs the pop now, so findFragmentById returns the fragment left in the container
            // rather than this one.
            host.getSupportFragmentManager().executePendingTransactions();
            host.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer).onActivityResult(2, 1, null);
        }
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public int viewTypeAt(IndexPath path) {
        // Section 0 gives type 0 (invite cell), section 1 gives a member cell.
        return path.section;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public String titleForHeaderInSection(int section) {
        // The invite section has no header.
        return (section == 0) ? null : "Group Members";
    }


}
