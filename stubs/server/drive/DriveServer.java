// A small working replacement of Google Drive's REST files API (v3), for tests and the local start.
// It answers the calls of the app's Drive log store (DriveManager2, through the
// google-api-services-drive client): files list, get (the metadata, or the content with
// alt=media), create and update with the client's resumable upload (the metadata first, then the
// content PUT to the upload session's URL, in one or more chunks), and delete. Each access token
// (Authorization: Bearer, from the sign-in stand-in) has its own drive, kept in memory; a call
// without one is refused (401). Errors come as Drive's {"error":{"code","message"}}. The bundled
// resort data points the client's root URL at http://localhost:18090/ (driveURL). Start:
// start(port) from a test or launcher, or main.
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class DriveServer {
    /** The port the bundled resort data names. */
    public static final int PORT = 18090;
    static final String FILES = "/drive/v3/files";
    static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    static final Pattern RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    /** The reply to a chunk before the last: 308 Resume Incomplete. */
    static final Object INCOMPLETE = new Object();

    static final class DriveFile {
        String id, name = "Untitled", mimeType = "application/octet-stream";
        byte[] content = new byte[0];
    }

    /** An upload session: the drive and file it writes (fileId null for a new file), what it got. */
    static final class Upload {
        Map<String, DriveFile> drive;
        String fileId, name, mimeType;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
    }

    /** A refused call: the HTTP status and Drive's message. */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Random random = new Random();
    final Map<String, Map<String, DriveFile>> drives = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();

    /** Serves the API under http://<loopback>:port/; stop the returned server with stop(0). */
    public static HttpServer start(int port) throws IOException {
        DriveServer service = new DriveServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", service::handle);
        server.start();
        return server;
    }

    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = 200;
            byte[] out;
            try {
                InputStream body = exchange.getRequestBody();
                // The client gzips what it sends (a request's Content-Encoding), as the service accepts.
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) body = new GZIPInputStream(body);
                byte[] in = body.readAllBytes();
                synchronized (this) {
                    Object reply = call(exchange, in);
                    if (reply == null || reply == INCOMPLETE) {
                        status = reply == null ? 204 : 308;
                        out = new byte[0];
                    } else if (reply instanceof byte[]) {
                        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                        out = (byte[]) reply;
                    } else
                        out = reply.toString().getBytes(UTF_8);
                }
            } catch (Failure e) {
                status = e.code;
                out = ("{\"error\":{\"code\":" + e.code + ",\"message\":" + JSONObject.quote(e.getMessage()) + "}}").getBytes(UTF_8);
            } catch (Exception e) {
                status = 500;
                out = e.toString().getBytes(UTF_8);
            }
            if (!exchange.getResponseHeaders().containsKey("Content-Type"))
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
        }
    }

    /** Answers one call: a JSON reply, the bytes of a file, INCOMPLETE, or null for 204 No Content. */
    Object call(HttpExchange exchange, byte[] in) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        // A client whose transport has no PATCH sends POST and names the method in this header.
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method.equals("POST") && override != null) method = override;
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                int e = pair.indexOf('=');
                params.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
            }
        // Files are under /drive/v3/files; uploads under /upload/..., the content of a file also
        // under /download/... (where the client fetches alt=media).
        String via = path.startsWith("/upload/") ? "upload" : path.startsWith("/download/") ? "download" : "";
        String files = via.isEmpty() ? path : path.substring(via.length() + 1);
        String id = files.startsWith(FILES + "/") ? files.substring(FILES.length() + 1) : null;
        if (!files.equals(FILES) && id == null) throw new Failure(404, "Not Found: " + path + ".");
        // An upload session's URL is its own authority, as the service's is.
        if (via.equals("upload") && params.containsKey("upload_id")) {
            Upload upload = uploads.get(params.get("upload_id"));
            if (upload == null || !method.equals("PUT")) throw new Failure(404, "Upload session not found.");
            return receive(exchange, params.get("upload_id"), upload, in);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) throw new Failure(401, "Login Required.");
        Map<String, DriveFile> drive = drives.computeIfAbsent(auth.substring(7), token -> new LinkedHashMap<>());
        if (id != null && !drive.containsKey(id)) throw new Failure(404, "File not found: " + id + ".");
        if (via.equals("upload") && method.equals(id == null ? "POST" : "PATCH"))
            return begin(exchange, drive, id, in, params.get("uploadType"));
        if (via.isEmpty() && id == null && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (DriveFile file : drive.values()) list.put(metadata(file));
            return new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", list);
        }
        if (!via.equals("upload") && id != null && method.equals("GET"))
            return "media".equals(params.get("alt")) ? drive.get(id).content : metadata(drive.get(id));
        if (via.isEmpty() && id != null && method.equals("DELETE")) {
            drive.remove(id);
            return null;
        }
        throw new Failure(405, "Method " + method + " is not allowed on " + path + ".");
    }

    /** Opens an upload session for the metadata sent (a JSON File) and answers its URL. */
    JSONObject begin(HttpExchange exchange, Map<String, DriveFile> drive, String fileId, byte[] in, String type) throws Exception {
        if (!"resumable".equals(type)) throw new Failure(400, "Unsupported uploadType: " + type + ".");
        JSONObject metadata = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, UTF_8));
        Upload upload = new Upload();
        upload.drive = drive;
        upload.fileId = fileId;
        upload.name = metadata.optString("name", null);
        upload.mimeType = metadata.optString("mimeType", exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
        String uploadId = newId();
        uploads.put(uploadId, upload);
        exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI().getPath() + "?uploadType=resumable&upload_id=" + uploadId);
        return new JSONObject();
    }

    /**
     * Takes a chunk of an upload (Content-Range "bytes first-last/total", or "bytes *&#47;total"
     * for none). Until all bytes are in, answers 308 with the Range received; then writes the
     * file and answers its metadata.
     */
    Object receive(HttpExchange exchange, String uploadId, Upload upload, byte[] in) throws Exception {
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = RANGE.matcher(range == null ? "bytes */" + in.length : range);
        if (!m.matches() || m.group(1) != null && Long.parseLong(m.group(1)) != upload.received.size())
            throw new Failure(400, "Invalid Content-Range: " + range + ".");
        upload.received.write(in, 0, in.length);
        if (m.group(3).equals("*") || upload.received.size() < Long.parseLong(m.group(3))) {
            if (upload.received.size() > 0)
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
            return INCOMPLETE;
        }
        uploads.remove(uploadId);
        DriveFile file = upload.fileId == null ? new DriveFile() : upload.drive.get(upload.fileId);
        if (file == null) throw new Failure(404, "File not found: " + upload.fileId + ".");
        if (file.id == null) {
            file.id = newId();
            upload.drive.put(file.id, file);
        }
        if (upload.name != null) file.name = upload.name;
        if (upload.mimeType != null) file.mimeType = upload.mimeType;
        file.content = upload.received.toByteArray();
        return metadata(file);
    }

    static JSONObject metadata(DriveFile file) throws JSONException {
        return new JSONObject().put("kind", "drive#file").put("id", file.id).put("name", file.name).put("mimeType", file.mimeType);
    }

    String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 33; i++) id.append(DIGITS.charAt(random.nextInt(DIGITS.length())));
        return id.toString();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    /** java drive.DriveServer [port]: serves on 18090 by default. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Drive files API on http://localhost:" + port + "/");
    }
}
