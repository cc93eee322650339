// A small working replacement of the location-sharing service's /v2/ REST API, for tests and the
// local start. It answers the endpoints the engine's jobs call (the app.sync requests), keeping
// accounts, access tokens, tickets with their locations and data, invites with their viewers,
// groups with their events, consent, push ids and avatars in memory, consistent between calls.
// Every reply is the service's envelope {"result":"ok|failure","response":{..},"meta":{"code",
// "time","error","error_detail"}}; "<base>batch" takes [{"method","url","body"}..] and answers
// {"response":{"results":[{"code","body":<envelope>}..]}} in the same order. An unknown or expired
// access token gives the error "oauth_token". JSON is read and written with org.json, which the
// Android class path already carries. Start: start(port) from a test or launcher, or main.
package sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class SyncServer {
    /** The port the bundled resort data names. */
    public static final int PORT = 18089;
    /** Ids, tokens and invite codes are drawn from these base-32 digits. */
    static final String DIGITS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    /** The engine's mark for a location field that is not known. */
    static final long MISSING = 268435455L;
    static final long MAX_DURATION = 14400000L, POST_RATE_PERIOD = 120000L, TOKEN_SECONDS = 86400L;
    /** A viewer counts as viewing while its last fetch is this recent. */
    static final long VIEWING_MS = 120000L;
    static final int MAX_NAME_LENGTH = 64;
    static final String CONFIG_VERSION = "1", SHORT_LINKS = "briroto.com/";

    /** A refused call: the meta code, the error and its detail. */
    static final class Failure extends Exception {
        final int code;
        final String error;

        Failure(int code, String error, String detail) {
            super(detail);
            this.code = code;
            this.error = error;
        }
    }

    static final class Account {
        String id, password, name = "", avatarUrl;
        byte[] avatar;
        long created;
        JSONObject consent;
        final Map<String, String> pushIds = new HashMap<>();
    }

    record Token(Account account, long expires) {}

    /** A location or data packet of a ticket, numbered in the order it arrived. */
    record Entry(long seq, Object value) {}

    static final class Ticket {
        String id;
        Account owner;
        long start, end, seq;
        final List<Entry> points = new ArrayList<>(), data = new ArrayList<>();
        final List<Invite> invites = new ArrayList<>();
    }

    /** An invite to a ticket, a request for the sender's location (request), or to a group. */
    static final class Invite {
        String code, type, name, address, text, url, status = "client";
        Account from;
        Ticket ticket;
        JSONObject request;
        long created, changed;
        final Map<String, Long> viewers = new LinkedHashMap<>();
    }

    static final class Group {
        final String id;
        final Map<String, Invite> members = new LinkedHashMap<>();
        final List<JSONObject> events = new ArrayList<>();

        Group(String id) {
            this.id = id;
        }
    }

    final Random random = new Random();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final Map<String, Invite> invites = new HashMap<>();
    final Map<String, Group> groups = new HashMap<>();
    long clock;

    // The call being answered; calls run one at a time under the server's lock.
    Account self;
    String host, method;
    Map<String, String> params;
    Object body;
    byte[] raw;

    /** Serves the API under http://<loopback>:port/v2/; stop the returned server with stop(0). */
    public static HttpServer start(int port) throws IOException {
        SyncServer service = new SyncServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
            String type = "application/json", auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] out;
            int status;
            try {
                byte[] in = exchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    host = exchange.getRequestHeaders().getFirst("Host");
                    if (path.startsWith("/avatars/")) {
                        Account account = accounts.get(path.substring(9));
                        out = account == null || account.avatar == null ? new byte[0] : account.avatar;
                        status = out.length == 0 ? 404 : 200;
                        type = "image/jpeg";
                    } else {
                        String token = auth == null ? null : auth.substring(auth.indexOf(' ') + 1);
                        String url = (path.startsWith("/v2/") ? path.substring(4) : path) + (query == null ? "" : "?" + query);
                        JSONObject reply = url.startsWith("batch") ? batch(token, in) : call(token, exchange.getRequestMethod(), url, null, in);
                        // A batch answers 200 and carries its own refusal (an unknown token) in the
                        // envelope: a POST with a body whose reply is 401 cannot be read back by the
                        // JVM's HttpURLConnection (it streams the body), and the engine must see "oauth_token".
                        status = url.startsWith("batch") ? 200 : reply.getJSONObject("meta").getInt("code");
                        out = reply.toString().getBytes(UTF_8);
                    }
                }
            } catch (Exception e) {
                status = 500;
                out = e.toString().getBytes(UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
        }
    }

    JSONObject batch(String token, byte[] in) throws Exception {
        try {
            signedIn(token);
            JSONArray items = new JSONArray(new String(in, UTF_8)), results = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONObject reply = call(token, item.optString("method", "GET"), item.getString("url"), item.opt("body"), null);
                results.put(new JSONObject().put("code", reply.getJSONObject("meta").getInt("code")).put("body", reply));
            }
            return envelope(200, new JSONObject().put("results", results), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /** Answers one request: url is the path below /v2/ with its query. */
    JSONObject call(String token, String method, String url, Object body, byte[] in) throws Exception {
        try {
            this.method = method;
            this.body = body;
            this.raw = in;
            params = new HashMap<>();
            int q = url.indexOf('?');
            if (q >= 0) {
                for (String pair : url.substring(q + 1).split("&")) {
                    int e = pair.indexOf('=');
                    params.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
                }
            }
            String[] s = (q < 0 ? url : url.substring(0, q)).split("/");
            for (int i = 0; i < s.length; i++) s[i] = decode(s[i]);
            self = s[0].equals("account") ? null : signedIn(token);
            return envelope(200, route(s[0], s.length > 1 ? s[1] : "", s.length > 2 ? s[2] : ""), null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    Object route(String kind, String at, String action) throws Exception {
        switch (kind) {
            case "account":
                if (at.equals("create")) return createAccount();
                if (at.equals("login")) return login();
                break;
            case "config":
                // Invite links: this server's own, and the service's short-link domain that the
                // app's links name (BrirotoManager.openLink); the engine opens only these.
                return new JSONObject().put("config", CONFIG_VERSION).put("max_ticket_duration", MAX_DURATION)
                        .put("post_rate_period", POST_RATE_PERIOD).put("max_name_length", MAX_NAME_LENGTH)
                        .put("invite_urls", new JSONObject().put(host + "/", 0).put(SHORT_LINKS, 0));
            case "users":
                return users(at, action);
            case "tickets":
                return tickets(at, action);
            case "invites":
                return invites(at, action);
            case "groups":
                return groups(group(at), action);
        }
        throw new Failure(404, "not_found", kind + "/" + at);
    }

    Object createAccount() throws Exception {
        if (empty(params.get("api_key"))) throw new Failure(400, "invalid_argument", "api_key is required");
        Account a = new Account();
        a.id = random(10);
        a.password = random(16);
        a.created = now();
        accounts.put(a.id, a);
        return new JSONObject().put("id", a.id).put("password", a.password);
    }

    Object login() throws Exception {
        Account a = accounts.get(params.get("id"));
        if (a == null || !a.password.equals(params.get("password"))) throw new Failure(403, "access_denied", "unknown id or wrong password");
        String token = random(32);
        tokens.put(token, new Token(a, now() + TOKEN_SECONDS * 1000));
        return new JSONObject().put("access_token", token).put("expires_in", TOKEN_SECONDS).put("config", CONFIG_VERSION);
    }

    Account signedIn(String token) throws Failure {
        Token t = token == null ? null : tokens.get(token);
        if (t == null || t.expires() <= now()) throw new Failure(401, "oauth_token", "the access token is unknown or expired");
        return t.account();
    }

    Object users(String at, String action) throws Exception {
        Account a = at.equals("self") ? self : accounts.get(at);
        if (a == null) throw new Failure(404, "not_found", "user " + at);
        if (a != self && !action.isEmpty()) throw new Failure(403, "access_denied", "another user");
        switch (action) {
            case "":
                return new JSONObject().put("id", a.id).put("name", a.name).put("avatar", a.avatarUrl).put("account_created", a.created);
            case "update":
                String name = empty(arg("name")) ? "" : arg("name");
                self.name = name.substring(0, Math.min(MAX_NAME_LENGTH, name.length()));
                return new JSONObject();
            case "upload_avatar":
                self.avatar = raw;
                self.avatarUrl = "http://" + host + "/avatars/" + self.id + "?v=" + now();
                return new JSONObject().put("type", "avatar").put("url", self.avatarUrl);
            case "register_device":
                self.pushIds.put(arg("provider"), arg("auth_id"));
                return new JSONObject();
            case "unregister_device":
                self.pushIds.remove(arg("provider"));
                return new JSONObject();
            case "consent":
                if (method.equals("GET")) return self.consent != null ? self.consent : new JSONObject().put("id", JSONObject.NULL);
                return self.consent = ((JSONObject) json()).put("id", self.id);
            case "invites":
                return views();
            case "create_request":
                return createInvite(null, null);
            case "create_ticket":
                long duration = number("duration");
                if (duration <= 0) throw new Failure(400, "invalid_argument", "duration must be positive");
                Ticket t = new Ticket();
                t.id = random(10);
                t.owner = self;
                t.start = now();
                t.end = t.start + Math.min(duration, MAX_DURATION);
                tickets.put(t.id, t);
                return ticketJson(t);
            case "tickets":
                JSONArray list = new JSONArray();
                long min = number("min_end_time"), now = now();
                for (Ticket k : tickets.values()) {
                    if (k.owner == self && k.end >= min && (!"active".equals(params.get("state")) || k.end > now)) list.put(ticketJson(k));
                }
                return new JSONObject().put("tickets", list);
        }
        throw new Failure(404, "not_found", "users/" + at + "/" + action);
    }

    Object tickets(String at, String action) throws Exception {
        if (at.equals("append_location") || at.equals("append_data")) {
            JSONArray rows = (JSONArray) json();
            List<long[]> points = at.equals("append_location") ? decodeTrack(rows) : null;
            for (Ticket t : listed()) {
                for (int i = 0; i < rows.length(); i++) {
                    if (points != null) t.points.add(new Entry(t.seq++, points.get(i)));
                    else t.data.add(new Entry(t.seq++, rows.getJSONObject(i)));
                }
            }
            return points != null ? views() : new JSONObject();
        }
        Ticket t = own(tickets.get(at));
        switch (action) {
            case "":
                return ticketJson(t);
            case "update":
                alive(t);
                t.end = now() + Math.min(number("duration"), MAX_DURATION);
                return new JSONObject().put("start_time", t.start).put("end_time", t.end);
            case "expire":
                alive(t);
                t.end = now();
                return new JSONObject().put("end_time", t.end);
            case "delete":
                t.end = Math.min(t.end, now());
                tickets.remove(t.id);
                for (Invite i : t.invites) invites.remove(i.code);
                return new JSONObject();
            case "set_visibility":
                JSONObject visibility = new JSONObject().put("location", arg("location")).put("context", arg("context"));
                t.data.add(new Entry(t.seq++, packet(now(), "visibility", visibility)));
                return new JSONObject();
            case "create_invite":
                alive(t);
                return createInvite(t, null);
        }
        throw new Failure(404, "not_found", "tickets/" + at + "/" + action);
    }

    /** The tickets named by "ids", or all of the caller's running tickets. */
    List<Ticket> listed() throws Failure {
        List<Ticket> list = new ArrayList<>();
        if (empty(params.get("ids"))) {
            long now = now();
            for (Ticket t : tickets.values()) if (t.owner == self && t.end > now) list.add(t);
        } else {
            for (String id : params.get("ids").split(",")) list.add(own(tickets.get(id)));
        }
        return list;
    }

    Ticket own(Ticket t) throws Failure {
        if (t == null) throw new Failure(404, "not_found", "no such ticket");
        if (t.owner != self) throw new Failure(403, "access_denied", "the ticket belongs to another user");
        return t;
    }

    void alive(Ticket t) throws Failure {
        if (t.end <= now()) throw new Failure(409, "incorrect_state", "the ticket has ended");
    }

    /** Invites to ticket t, or to group g, or (both null) a request for the caller's location. */
    JSONObject createInvite(Ticket t, Group g) throws Exception {
        Invite i = new Invite();
        i.type = arg("type");
        i.name = arg("name");
        i.address = arg("address");
        Group joined = t != null && "group".equals(i.type) ? group(i.address) : null;
        i.from = self;
        i.ticket = t;
        // The first digit carries the kind the engine reads from a code: 0 ticket, 1 request, 2 group.
        i.code = (t != null ? "0" : g == null ? "1" : "2") + random(7);
        i.url = "http://" + host + "/" + (g != null ? g.id : i.code);
        i.text = (empty(arg("text")) ? "" : arg("text") + " ") + i.url;
        if ("group".equals(i.type) || "account".equals(i.type)) i.status = "sent";
        i.created = i.changed = now();
        invites.put(i.code, i);
        if (t != null) {
            t.invites.add(i);
            if (joined != null) {
                prune(joined);
                joined.events.add(event(joined.members.containsKey(self.id) ? "invite" : "join", i));
                joined.members.put(self.id, i);
            }
        } else if (g == null) {
            Object destination = json() instanceof JSONObject o ? o.optJSONObject("destination") : null;
            i.request = new JSONObject().put("duration", number("duration")).put("message", arg("message")).put("destination", destination)
                    .put("recipient", new JSONObject().put("type", "account").put("name", self.name).put("address", self.id));
        }
        return inviteJson(i);
    }

    Object invites(String code, String action) throws Exception {
        Invite i = invites.get(code.replace("-", "").toUpperCase(Locale.ROOT));
        if (i == null) throw new Failure(404, "invite_code", "unknown invite " + code);
        if (action.equals("update")) {
            if (i.from != self) throw new Failure(403, "access_denied", "the invite belongs to another user");
            i.status = arg("status");
            i.changed = now();
            return new JSONObject();
        }
        if (i.ticket != null) {
            Ticket t = i.ticket;
            if (self != t.owner) {
                i.viewers.put(self.id, now());
                i.changed = now();
            }
            long from = number("next");
            JSONObject reply = new JSONObject().put("type", "ticket_invite").put("next", t.seq).put("properties", properties(t, from));
            return action.equals("properties") ? reply : reply.put("location", track(t, from));
        }
        if (i.request != null) {
            JSONObject requester = new JSONObject().put("id", i.from.id).put("name", i.from.name).put("avatar", i.from.avatarUrl);
            return new JSONObject().put("type", "ticket_request").put("requester", requester).put("request", i.request);
        }
        throw new Failure(404, "invite_code", "a group invite names no ticket");
    }

    Group group(String id) throws Failure {
        if (id == null || !id.matches("[!#]?\\w+")) throw new Failure(400, "invalid_argument", "group name " + id);
        return groups.computeIfAbsent(id.replaceFirst("^[!#]", "").toLowerCase(Locale.ROOT), Group::new);
    }

    /** Group state ("group"), or with events?next=N the events since N ("events"). */
    Object groups(Group g, String action) throws Exception {
        prune(g);
        if (action.equals("create_invite")) return createInvite(null, g);
        if (!action.isEmpty() && !action.equals("events")) throw new Failure(404, "not_found", "groups/" + g.id + "/" + action);
        long next = number("next");
        if (next > 0) {
            JSONArray events = new JSONArray();
            for (JSONObject e : g.events) if (e.getLong("t") >= next) events.put(e);
            return new JSONObject().put("type", "events").put("next", now()).put("events", events);
        }
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Invite> m : g.members.entrySet()) {
            members.put(new JSONObject().put("id", m.getKey()).put("name", accounts.get(m.getKey()).name).put("invite", m.getValue().code));
        }
        return new JSONObject().put("type", "group").put("id", g.id).put("name", g.id).put("members", members).put("next", now());
    }

    /** Members whose shared ticket has ended leave the group. */
    void prune(Group g) throws Exception {
        for (Iterator<Invite> it = g.members.values().iterator(); it.hasNext(); ) {
            Invite i = it.next();
            if (i.ticket.end <= now()) {
                g.events.add(event("leave", i));
                it.remove();
            }
        }
    }

    JSONObject event(String type, Invite i) throws Exception {
        return new JSONObject().put("type", type).put("member", i.from.id).put("invite", i.code).put("t", now());
    }

    /** The view counts of the caller's invites changed since "since" (of running tickets unless expired=true). */
    JSONObject views() throws Exception {
        long since = number("since"), now = now();
        JSONArray list = new JSONArray();
        for (Ticket t : tickets.values()) {
            if (t.owner != self || !(flag("expired") || t.end > now)) continue;
            for (Invite i : t.invites) if (i.changed >= since) list.put(inviteJson(i));
        }
        return new JSONObject().put("last_refresh", now).put("invites", list);
    }

    JSONObject ticketJson(Ticket t) throws Exception {
        JSONArray list = new JSONArray();
        for (Invite i : t.invites) list.put(inviteJson(i));
        return new JSONObject().put("id", t.id).put("start_time", t.start).put("end_time", t.end)
                .put("properties", properties(t, 0)).put("invites", list);
    }

    JSONObject inviteJson(Invite i) throws Exception {
        long last = 0, now = now();
        int viewing = 0;
        JSONArray all = new JSONArray();
        for (Map.Entry<String, Long> v : i.viewers.entrySet()) {
            last = Math.max(last, v.getValue());
            if (now - v.getValue() < VIEWING_MS) viewing++;
            all.put(new JSONObject().put("user_id", v.getKey()).put("last_viewed", v.getValue()));
        }
        JSONObject o = new JSONObject().put("id", i.code).put("ticket_id", i.ticket == null ? null : i.ticket.id)
                .put("type", i.type).put("name", i.name).put("address", i.address).put("code", i.code).put("url", i.url)
                .put("text", i.text).put("status", i.status).put("created_time", i.created)
                .put("last_view", last).put("viewers", i.viewers.size()).put("viewing", viewing);
        return flag("viewers") ? o.put("viewer_users", new JSONObject().put("all", all)) : o;
    }

    /** The owner's name, avatar and the ticket's times, then the data packets numbered from "from" on. */
    JSONArray properties(Ticket t, long from) throws Exception {
        JSONArray list = new JSONArray().put(packet(t.start, "owner", t.owner.id)).put(packet(t.start, "name", t.owner.name))
                .put(packet(t.start, "start_time", t.start)).put(packet(t.start, "end_time", t.end));
        if (t.owner.avatarUrl != null) list.put(packet(t.start, "avatar", t.owner.avatarUrl));
        for (Entry e : t.data) if (e.seq() >= from) list.put(e.value());
        return list;
    }

    static JSONObject packet(long time, String name, Object value) throws Exception {
        return new JSONObject().put("t", time).put("pid", 0).put("n", name).put("v", value);
    }

    /**
     * Reads the rows [t, lat*1e6, lng*1e6, accuracy*100, altitude, speed, bearing, altitude
     * accuracy] as the engine sends them: each field a difference to the previous row's, or whole
     * after a missing one; null or a shorter row marks a field missing.
     */
    static List<long[]> decodeTrack(JSONArray rows) throws Exception {
        List<long[]> points = new ArrayList<>();
        long[] previous = new long[8];
        for (int r = 0; r < rows.length(); r++) {
            JSONArray row = rows.getJSONArray(r);
            long[] p = new long[8];
            for (int f = 0; f < 8; f++) {
                p[f] = f >= row.length() || row.isNull(f) ? MISSING : previous[f] == MISSING ? row.getLong(f) : previous[f] + row.getLong(f);
            }
            points.add(previous = p);
        }
        return points;
    }

    /**
     * Writes the points numbered from "from" on as the engine reads them: each field a difference
     * to the running sum of that field, null for a missing one (which restarts its sum), trailing
     * missing fields left out (their sums kept).
     */
    static JSONArray track(Ticket t, long from) throws Exception {
        JSONArray rows = new JSONArray();
        long[] sums = new long[8];
        for (Entry e : t.points) {
            if (e.seq() < from) continue;
            long[] p = (long[]) e.value();
            int last = 7;
            while (last > 0 && p[last] == MISSING) last--;
            JSONArray row = new JSONArray();
            for (int f = 0; f <= last; f++) {
                row.put(p[f] == MISSING ? JSONObject.NULL : (Object) (p[f] - sums[f]));
                sums[f] = p[f] == MISSING ? 0 : p[f];
            }
            rows.put(row);
        }
        return rows;
    }

    JSONObject envelope(int code, Object response, Failure failure) throws Exception {
        JSONObject meta = new JSONObject().put("code", code).put("time", now());
        if (failure != null) meta.put("error", failure.error).put("error_detail", failure.getMessage());
        return new JSONObject().put("result", failure == null ? "ok" : "failure").put("response", response).put("meta", meta);
    }

    JSONObject failure(Exception e) throws Exception {
        Failure f = e instanceof Failure refused ? refused : new Failure(400, "invalid_argument", String.valueOf(e));
        return envelope(f.code, null, f);
    }

    /** The JSON body of the call, read on first use. */
    Object json() throws Exception {
        if (body == null && raw != null && raw.length > 0) body = new JSONTokener(new String(raw, UTF_8)).nextValue();
        return body;
    }

    /** A query parameter, else the member of a JSON object body. */
    String arg(String name) throws Exception {
        String value = params.get(name);
        return value == null && json() instanceof JSONObject o ? o.optString(name, null) : value;
    }

    long number(String name) throws Exception {
        String value = arg(name);
        return empty(value) ? 0 : Long.parseLong(value);
    }

    boolean flag(String name) {
        return "true".equals(params.get(name));
    }

    /** Server time in ms, strictly increasing so that event cursors never repeat. */
    long now() {
        return clock = Math.max(System.currentTimeMillis(), clock + 1);
    }

    String random(int length) {
        StringBuilder b = new StringBuilder(length);
        while (b.length() < length) b.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
        return b.toString();
    }

    static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    /** java sync.SyncServer [port]: serves the API on the loopback address, port 18089 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Sync API on http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + "/v2/");
    }
}
