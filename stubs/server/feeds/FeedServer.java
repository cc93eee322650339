// Stand-in for the resort's feed servers (lift and trail status, conditions report, forecast,
// events, cams, deals, photos, activities, the remote configuration): a plain file server over a
// folder of feed files, on this machine's loopback address. It also takes the e-mail sign-up (a
// POST of {"address": ...} to /subscribe) and keeps the addresses in memory. The bundled resort data
// points its URLs at http://localhost:18088/ (a setting); tests and the launcher start it with
// start(folder, port).
package feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class FeedServer {
    /** The port the bundled resort data names. */
    public static final int PORT = 18088;

    /** The addresses signed up for the resort's e-mails, in the order they arrived. */
    public static final List<String> subscribers = new CopyOnWriteArrayList<>();

    /** Serves the files under root; stop the returned server with stop(0). */
    public static HttpServer start(Path root, int port) throws IOException {
        Path base = root.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> serve(base, exchange));
        server.start();
        return server;
    }

    static void serve(Path base, HttpExchange exchange) throws IOException {
        try (exchange) {
            if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/subscribe")) {
                String address;
                try {
                    address = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getString("address");
                } catch (JSONException notASignUp) {
                    exchange.sendResponseHeaders(400, -1);
                    return;
                }
                subscribers.add(address);
                System.out.println("Feed server: e-mail sign-up from " + address);
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            if (!exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The query is ignored: a feed URL names a file.
            Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "xml": case "plist": return "text/xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "png": return "image/png";
            default: return "application/octet-stream";
        }
    }

    /** java feeds.FeedServer [folder] [port]: serves stubs/feeds on 18088 by default. */
    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args.length > 0 ? args[0] : "stubs/feeds");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(root, port);
        System.out.println("Feeds from " + root + " on http://localhost:" + port + "/");
    }
}
