package app.detail;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.briroto.android.controls.GTimerView;
import com.sun.net.httpserver.HttpServer;
import com.welriria.activity.IconViewController;
import com.welriria.apis.MapScrollViewController;
import com.welriria.app.BrirotoManager;
import com.welriria.app.TappedApp;

import app.data.Prefs;
import app.drawable.Ids;
import app.plist.Dictionary;
import app.resources2.TimePickerFragment;
import app.sync.Session2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import sync.SyncServer;

/**
 * The friends screen, opened from the trail map's menu: sending a share timed on the dial,
 * requesting one, extending, expiring and resending it, joining and viewing groups, all behind the
 * sharing consent, against the location-sharing stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")  // every row of the list on screen
public class BrirotoListFragmentTest {
    HttpServer server;
    IconViewController home;

    /** The contacts app's answer to a pick: one person with a phone number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor row = new MatrixCursor(columns);
            row.addRow(new Object[] {"Ann", "(802) 555-0100"});
            return row;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void startTheApp() throws Exception {
        server = SyncServer.start(0);
        ((Dictionary) TappedApp.resort.resortData.map.get("briroto")).put("server", "127.0.0.1:" + server.getAddress().getPort());
        BrirotoManager.instance = null;  // a fresh process has no engine yet (Robolectric keeps statics)
        TappedApp.currentActivity = null;  // nor an activity in front, so the app comes to the foreground
        Dictionary profile = new Dictionary();  // the stored sharing profile
        profile.put("brirotoNickname", "Me");
        profile.put("brirotoDuration", Integer.valueOf(4 * 60 * 60));
        profile.put("brirotoUpdateMode", Integer.valueOf(1));
        Prefs.setJsonValue("gProfile", profile);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        home = Robolectric.buildActivity(IconViewController.class).setup().get();
        await(() -> BrirotoManager.getInstance().trackingMessage != null);  // signed in, profile applied
        openTrailMap();
    }

    /** The trail map's icon on the home grid. */
    void openTrailMap() {
        int icon = 0;
        while (!((Dictionary) TappedApp.resort.getViewItems().get(icon)).getString("controllerName").equals("MapScrollViewController"))
            icon++;
        ((ViewGroup) home.findViewById(Ids.iconView)).getChildAt(icon).performClick();
        shown();
    }

    @After
    public void stop() {
        ((Session2) BrirotoManager.getInstance().briroto).stop();
        server.stop(0);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));  // the app's clock runs too
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    Fragment shown() {
        shadowOf(getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(Ids.fragmentContainer);
    }

    /** The trail map's Friends menu; the consent prompt is answered. */
    BrirotoListFragment openFriends(boolean agree) {
        home.toolbar.getMenu().performIdentifierAction(Ids.menu_briroto, 0);
        BrirotoListFragment list = (BrirotoListFragment) shown();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(app.drawable.StringIds.briroto_gdpr_message),
                ((TextView) consent.findViewById(android.R.id.message)).getText().toString());
        consent.getButton(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shown();
        return list;
    }

    View row(TableFragment table, String text) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));  // rows take taps a second after the last
        ArrayList<View> found = new ArrayList<>();
        table.recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return table.recyclerView.findContainingItemView(found.get(0));
    }

    /** Answers the contact picker the way the contacts app does. */
    void pickContact() {
        shown();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        shown();
    }

    void chooseAction(BrirotoListFragment list, String rowText, String action) {
        row(list, rowText).performClick();
        AlertDialog actions = list.actionDialog;
        int i = 0;
        while (!actions.getListView().getAdapter().getItem(i).equals(action)) i++;
        shadowOf(actions.getListView()).performItemClick(i);
    }

    static JSONObject asFriend(String base, String path, String token, String body) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(base + path).openConnection();
        call.setRequestMethod("POST");
        if (token != null) call.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            call.setDoOutput(true);
            call.getOutputStream().write(body.getBytes());
        }
        return new JSONObject(new String(call.getInputStream().readAllBytes())).getJSONObject("response");
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/";
    }

    /** A friend's account on the server: its access token. */
    String friend(String name) throws Exception {
        JSONObject account = asFriend(base(), "account/create?api_key=friend", null, null);
        String token = asFriend(base(), "account/login?id=" + account.getString("id") + "&password=" + account.getString("password"), null, null).getString("access_token");
        asFriend(base(), "users/self/update?name=" + name, token, null);
        return token;
    }

    @Test
    public void aShareTimedOnTheDialGoesToThePickedContactByMail() throws Exception {
        BrirotoListFragment list = openFriends(true);
        row(list, "Send a Briroto").performClick();
        pickContact();

        // Half an hour on the dial: six o'clock, then Share.
        TimePickerFragment timer = (TimePickerFragment) home.getSupportFragmentManager().findFragmentByTag("brirotoTimer");
        GTimerView dial = timer.timer;
        long now = SystemClock.uptimeMillis();
        float x = dial.centerX, y = dial.centerY + dial.tickRadius;
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        timer.confirmButton.performClick();

        // No telephony here: the link goes by e-mail, and it opens the share for the friend.
        await(() -> shadowOf(home).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(shadowOf(home).peekNextStartedActivity().getAction()));
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("(802) 555-0100", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Tap the link to track Me's location at Sugarbush: http://localhost:18088/briroto.html?sugarbush="));
        String code = text.substring(text.lastIndexOf('=') + 1);
        assertEquals("ticket_invite", asFriend(base(), "invites/" + code, friend("Ann"), null).getString("type"));

        View share = row(list, "Ann");
        ArrayList<View> left = new ArrayList<>();
        share.findViewsWithText(left, "30 min left.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, left.size());
        assertEquals(1800, BrirotoManager.getInstance().duration);  // the next share's default
    }

    /** A share with the picked contact, Ann, for the profile's four hours. */
    BrirotoListFragment shareWithAnn() throws Exception {
        BrirotoListFragment list = openFriends(true);
        row(list, "Send a Briroto").performClick();
        pickContact();
        ((TimePickerFragment) home.getSupportFragmentManager().findFragmentByTag("brirotoTimer")).confirmButton.performClick();
        await(() -> hasRow(list, "4 hr 0 min left."));
        return list;
    }

    @Test
    public void aShareIsExpiredResentAndExtended() throws Exception {
        BrirotoListFragment list = shareWithAnn();

        chooseAction(list, "Ann", "Expire Briroto");
        await(() -> ((app.plist.NumberValue) ((Dictionary) list.tickets.get(0)).map.get("brirotoTicketState")).value == 64);
        assertNotNull(row(list, "Expired"));

        chooseAction(list, "Ann", "Resend Briroto");
        await(() -> list.tickets.size() == 2 && hasRow(list, "4 hr 0 min left."));

        long ends = expiry(list);
        Thread.sleep(20);
        chooseAction(list, "4 hr 0 min left.", "Extend Briroto");
        await(() -> expiry(list) > ends);
    }

    @Test
    public void aShareRowHeldMakesMeInvisibleToTheFriend() throws Exception {
        BrirotoListFragment list = shareWithAnn();

        row(list, "Ann").showContextMenu();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Become invisible to Ann.", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu.getListView()).performItemClick(0);
        await(() -> ((app.plist.NumberValue) ((Dictionary) list.tickets.get(0)).map.get("brirotoTicketState")).value == 64);
    }

    /** When the share still running ends. */
    static long expiry(BrirotoListFragment list) {
        for (Object ticket : list.tickets.items) {
            if (((app.plist.NumberValue) ((Dictionary) ticket).map.get("brirotoTicketState")).value == 16)
                return (long) ((app.plist.NumberValue) ((Dictionary) ticket).map.get("brirotoTicketExpires")).value;
        }
        return 0;
    }

    /** Types a value into a Briroto Settings field and confirms it. */
    void enter(SettingsFragment pane, String key, String value) {
        pane.findPreference(key).performClick();
        shown();
        AlertDialog field = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) field.findViewById(android.R.id.edit)).setText(value);
        field.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown();
    }

    @Test
    public void aRequestAsksThePickedContactByTextMessageOnceBrirotoSettingsHoldAPhoneNumber() throws Exception {
        TappedApp.isNoTelephony = false;  // a phone, with a text messaging app
        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter smsto = new IntentFilter(Intent.ACTION_SENDTO);
        smsto.addDataScheme("smsto");
        smsto.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(sms, smsto);
        try {
            BrirotoListFragment list = openFriends(true);
            row(list, "Request a Briroto").performClick();  // no phone number yet
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Please go to Briroto Settings to set a phone number.",
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            alert.dismiss();
            home.onBackPressed();  // to the trail map, then home, where the menu holds Settings
            home.onBackPressed();
            shown();

            home.toolbar.getMenu().performIdentifierAction(Ids.menu_preferences, 0);
            ((SettingsFragment) shown()).findPreference("pref_briroto").performClick();
            SettingsFragment pane = (SettingsFragment) shown();
            assertEquals("Me", ((androidx.preference.EditTextPreference) pane.findPreference("brirotoNickname")).getText());
            enter(pane, "brirotoPhone", "8025550199");
            enter(pane, "brirotoNickname", "Kim");
            assertEquals("8025550199", ((Dictionary) Prefs.getJsonValue("gProfile")).getString("brirotoPhone"));  // kept
            home.onBackPressed();
            home.onBackPressed();

            openTrailMap();
            home.toolbar.getMenu().performIdentifierAction(Ids.menu_briroto, 0);  // consent already given
            list = (BrirotoListFragment) shown();
            row(list, "Request a Briroto").performClick();
            pickContact();

            await(() -> shadowOf(home).peekNextStartedActivity() != null
                    && Intent.ACTION_SENDTO.equals(shadowOf(home).peekNextStartedActivity().getAction()));
            Intent text = shadowOf(home).getNextStartedActivity();
            assertEquals("smsto:8025550100", text.getDataString());
            String body = text.getStringExtra("sms_body");
            assertTrue(body, body.startsWith("Tap the link to share your location at Sugarbush with Kim: http://localhost:18088/glympser.html?sugarbush="));
            JSONObject request = asFriend(base(), "invites/" + body.substring(body.lastIndexOf('=') + 1), friend("Ann"), null);
            assertEquals("ticket_request", request.getString("type"));
        } finally {
            TappedApp.isNoTelephony = true;
        }
    }

    @Test
    public void decliningTheConsentReturnsToTheMapAndNothingIsShared() throws Exception {
        openFriends(false);
        assertTrue(shown() instanceof MapScrollViewController);
        Dictionary ann = new Dictionary();
        ann.put("brirotoInviteAddress", "ann@example.com");
        assertFalse(BrirotoManager.getInstance().resendInvite(ann));

        openFriends(true);  // asked again, and agreeing lets the share go
        assertTrue(BrirotoManager.getInstance().resendInvite(ann));
    }

    @Test
    public void aJoinedGroupIsSharedWithAndAViewedGroupListsItsMembersWhoCanBeFollowedOnTheMap() throws Exception {
        // Bob shares his position with the group "ski".
        String token = friend("Bob");
        String ticket = asFriend(base(), "users/self/create_ticket?duration=3600000", token, null).getString("id");
        asFriend(base(), "tickets/" + ticket + "/create_invite", token, "{'type':'group','address':'!ski'}");
        move(token, ticket, 44.1352, -72.9013);

        BrirotoListFragment list = openFriends(true);
        row(list, "Join a Group").performClick();
        shown();
        GroupNameDialogFragment join = (GroupNameDialogFragment) home.getSupportFragmentManager().findFragmentByTag("brirotoGroup");
        join.groupNameField.setText("ski");
        ((AlertDialog) join.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.tickets.size() == 1);
        assertNotNull(row(list, "ski (group)"));
        ArrayList<View> headers = new ArrayList<>();  // the section's footer has no title and shows none
        list.recyclerView.findViewsWithText(headers, "Individuals and Groups Who Can Follow Me", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, headers.size());

        row(list, "View a Group").performClick();
        shown();
        GroupNameDialogFragment view = (GroupNameDialogFragment) home.getSupportFragmentManager().findFragmentByTag("brirotoGroup");
        view.groupNameField.setText("ski");
        ((AlertDialog) view.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GroupMembersFragment members = (GroupMembersFragment) shown();
        assertEquals("Group ski", home.toolbar.getTitle());
        await(() -> members.recyclerView.getAdapter().getItemCount() > 0 && hasRow(members, "Bob"));

        row(members, "Bob").performClick();
        Fragment map = shown();
        assertTrue(map instanceof MapScrollViewController);
        assertSame(map, BrirotoManager.getInstance().client);  // the map follows Bob for a minute
        HashMap followed = BrirotoManager.getInstance().userList.get(0);
        assertEquals("Bob", followed.get("brirotoNickname"));

        // The engine fetches Bob's share again every tick (g.getRt, 5 s): his pin, then his move.
        MapScrollViewController followingMap = (MapScrollViewController) map;
        await(() -> pinAt(followingMap, "Bob", 44.1352, -72.9013));
        move(token, ticket, 44.1371, -72.9042);
        await(() -> pinAt(followingMap, "Bob", 44.1371, -72.9042));
    }

    /** The friend's phone posts a position to the share. */
    void move(String token, String ticket, double latitude, double longitude) throws Exception {
        String row = "[[" + System.currentTimeMillis() + "," + Math.round(latitude * 1e6) + "," + Math.round(longitude * 1e6) + "]]";
        asFriend(base(), "tickets/append_location?ids=" + ticket, token, row);
    }

    /** Whether the map shows a pin with that name at that place. */
    static boolean pinAt(MapScrollViewController map, String name, double latitude, double longitude) {
        app.map.GeoPoint point = new app.map.GeoPoint();
        point.latitude = latitude;
        point.longitude = longitude;
        app.map.PanState place = TappedApp.resort.locateOnMap(point);
        for (HashMap pin : map.calloutLists[place.steps]) {
            Dictionary shown = (Dictionary) pin.get(MapFragment.kLocatableDictionary);
            if (name.equals(shown.getString("name")))
                return ("{{" + place.origin.x + "," + place.origin.y + "},{80,80}}").equals(shown.getString("rect"));
        }
        return false;
    }

    boolean hasRow(TableFragment table, String text) {
        ArrayList<View> found = new ArrayList<>();
        table.recyclerView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
