package sync;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Drives the location-sharing server over HTTP the way the engine's requests do. */
public class SyncServerTest {
    HttpServer server;
    String base;

    @Before
    public void start() throws Exception {
        server = SyncServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    JSONObject post(String token, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod("POST");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(UTF_8));
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), UTF_8));
    }

    String signIn() throws Exception {
        JSONObject account = post(null, "account/create?api_key=resort", "").getJSONObject("response");
        String login = "account/login?api_key=resort&id=" + account.getString("id") + "&password=" + account.getString("password") + "&device=d";
        return post(null, login, "").getJSONObject("response").getString("access_token");
    }

    /** The response of each item of one batch. */
    JSONObject[] batch(String token, String items) throws Exception {
        JSONArray results = post(token, "batch", items).getJSONObject("response").getJSONArray("results");
        JSONObject[] responses = new JSONObject[results.length()];
        for (int i = 0; i < responses.length; i++) {
            JSONObject body = results.getJSONObject(i).getJSONObject("body");
            assertEquals(body.toString(), "ok", body.getString("result"));
            responses[i] = body.getJSONObject("response");
        }
        return responses;
    }

    @Test
    public void aTicketSharedByInviteIsSeenByAnotherAccount() throws Exception {
        String alice = signIn(), bob = signIn();
        String ticket = batch(alice, "[{'method':'POST','url':'users/self/update?name=Alice'},"
                + "{'method':'POST','url':'users/self/create_ticket?properties=true&duration=600000'}]")[1].getString("id");
        String track = "[[1000,44136000,-72900000,500],[1000,10,-20,null,250]]";
        String code = batch(alice, "[{'method':'POST','url':'tickets/append_location?since=0&ids=" + ticket + "','body':" + track + "},"
                + "{'method':'POST','url':'tickets/" + ticket + "/create_invite','body':{'type':'sms','address':'+15550100'}}]")[1].getString("code");

        JSONObject invite = batch(bob, "[{'method':'GET','url':'invites/" + code + "'}]")[0];
        assertEquals("ticket_invite", invite.getString("type"));
        assertEquals(track, invite.getJSONArray("location").toString());
        assertEquals("Alice", invite.getJSONArray("properties").getJSONObject(1).getString("v"));

        JSONObject views = batch(alice, "[{'method':'GET','url':'users/self/invites?only_views=true&since=0&viewers=true'}]")[0];
        assertEquals(1, views.getJSONArray("invites").getJSONObject(0).getInt("viewers"));
    }

    @Test
    public void anUnknownTokenAsksForANewSignIn() throws Exception {
        JSONObject reply = post("expired", "batch", "[{'method':'GET','url':'config'}]");
        assertEquals("failure", reply.getString("result"));
        assertEquals("oauth_token", reply.getJSONObject("meta").getString("error"));
    }
}
