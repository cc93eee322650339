package app.sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.ContextHolder;
import sync.SyncServer;

/**
 * A group as the engine keeps it: fetched with its members when asked for by name, and a member
 * who joins later (a ticket shared with "!name") reaches the list once the group is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest
{
    private HttpServer server;
    private String host;
    private Session2 session;

    @Before
    public void start() throws Exception
    {
        server = SyncServer.start(0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        session = new Session2(new ContextHolder(RuntimeEnvironment.getApplication()), host, "test-key", null);
        session.jobQueue.enabled = false;
        session.start();
    }

    @After
    public void stop()
    {
        session.stop();
        server.stop(0);
    }

    /** Another account joins group name with a ticket of its own; returns that account's id. */
    private String joinFromAnotherAccount(String name) throws Exception
    {
        JSONObject account = post(null, "account/create?api_key=test-key", "");
        String token = post(null, "account/login?api_key=test-key&id=" + account.getString("id") + "&password="
                + account.getString("password") + "&device=d", "").getString("access_token");
        String ticket = post(token, "users/self/create_ticket?duration=600000", "").getString("id");
        post(token, "tickets/" + ticket + "/create_invite", "{'type':'group','address':'!" + name + "'}");
        return account.getString("id");
    }

    private JSONObject post(String token, String path, String body) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + "/v2/" + path).openConnection();
        c.setRequestMethod("POST");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(UTF_8));
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONObject("response");
    }

    /** Runs the main looper (where replies are applied) until done holds, for at most 10 s. */
    private void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void aMemberWhoJoinsLaterIsAddedWhenTheGroupIsShown() throws Exception
    {
        String first = joinFromAnotherAccount("ski");
        GroupManager groups = session.getGroupManager();
        Group group = (Group) groups.getOrCreateGroup("ski", true);
        assertNotNull(group);
        await(() -> group.getState() == 4);
        assertEquals(4, group.getState());
        assertEquals(1, group.members.size());
        assertEquals(first, ((TicketStore) group.members.elementAt(0)).getLabel());

        String second = joinFromAnotherAccount("ski");
        group.showCards(groups.groupRefs.increment(group));
        await(() -> group.members.size() == 2);
        assertEquals(2, group.members.size());
        assertNotNull(group.findCard(second));
    }

    @Test
    public void showingTheGroupsTracksEveryTrackedUser()
    {
        UserManager users = session.getUserManager();
        TicketSync other = new TicketSync();
        other.owner = "other";
        users.addTrackedUser(other);

        users.stopTrackingAll();
        assertEquals(1, users.tracker.count(other));
        users.stopAllTracking(false);
        assertEquals(0, users.tracker.count(other));
    }
}
