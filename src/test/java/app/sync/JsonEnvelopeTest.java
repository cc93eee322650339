package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.gogo.session.json.JsonParser;
import org.junit.Test;

/** The engine's JSON value model as the streaming parser builds it from a server reply. */
public class JsonEnvelopeTest {
    static final String REPLY = "{\"result\":\"failure\",\"response\":{\"id\":\"T1\",\"list\":[7,2.5,\"x\",true,null],"
            + "\"inner\":{\"n\":-3}},\"meta\":{\"code\":401,\"time\":1700000000123,\"error\":\"oauth_token\","
            + "\"error_detail\":\"expired\"}}";

    @Test
    public void replyEnvelopeBecomesATree() {
        JsonValue root = (JsonValue) TimeFormat.parse(REPLY);
        assertEquals("failure", root.getString("result"));
        JsonValue response = (JsonValue) root.getElement("response");
        assertEquals("T1", response.getString("id"));
        assertEquals(-3L, ((JsonValue) response.getElement("inner")).getLong("n"));
        JsonValue list = (JsonValue) response.getElement("list");
        assertEquals(5, list.size());
        assertEquals(7L, ((JsonValue) list.getElement(0)).integer);
        assertEquals(2.5, ((JsonValue) list.getElement(1)).number, 0);
        assertEquals("x", list.getStringAt(2));
        assertTrue(((JsonValue) list.getElement(3)).flag);
        JsonValue meta = (JsonValue) root.getElement("meta");
        assertEquals(1700000000123L, meta.getLong("time"));
        // Absent keys read as empty values.
        assertNull(meta.getString("missing"));
        assertFalse(meta.getBoolean("missing"));
        // Written out and read again, the tree is the same value.
        assertEquals(root, TimeFormat.parse(TimeFormat.serialize(root)));
        assertNull(TimeFormat.parse("{\"result\": }"));
    }

    @Test
    public void replyParserReadsEnvelopeWhileStreaming() {
        JsonParser parser = new JsonParser();
        ReplyParser2 reply = new ReplyParser2(true, true);
        reply.callback = parser;
        parser.pushContext(reply);
        assertTrue(parser.parse(REPLY));
        assertEquals("failure", reply.title);
        reply.getResult();
        assertEquals("oauth_token", reply.detail);
        assertEquals("expired", reply.hint);
        assertEquals(1700000000123L, reply.timestamp);
        assertEquals("T1", ((JsonValue) reply.responseLog.root).getString("id"));
    }

    @Test
    public void geoInviteRuleReadsBackItsRadiusAndMayLackACenter() {
        GeoInvite invite = new GeoInvite();
        invite.readFrom(TimeFormat.parse("{\"id\":\"G1\",\"event\":{\"rule\":{\"type\":\"geo_circle\","
                + "\"center\":{\"lat\":1.5,\"lng\":2.5},\"radius\":150.5}}}"));
        assertEquals(150.5, ((LocationFix) invite.geo).rds, 0);
        invite = new GeoInvite();
        invite.readFrom(TimeFormat.parse("{\"id\":\"G2\",\"event\":{\"rule\":{\"type\":\"geo_circle\"}}}"));
        assertNull(invite.geo);
    }
}
