/*
 * Builds the account login query from the API key, id, password, device id and an optional stored
 * viewer id, then interprets the parsed reply. LoginParser doubles as the request's response
 * holder. As the JSON streams in, it collects the result, token, expiry, config label and optional
 * logging levels. isReady then either maps a failure to a callback result code, or passes the
 * token and its expiry to the callback and may queue a config fetch. cancel installs a fresh
 * parser so a retry starts from empty state.
 */
package app.sync;

import app.device.StringUtils;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;
import app.gogo.session.json.JsonTreeBuilder;

public class LoginRequest2 extends BaseRequest
{
    public LoginParser handler;
    public MapHost host;
    public Listener session;
    public ResponseListener callback;
    public String apiKey;
    public String id;
    public String password;
    public String viewerId;
    public String deviceId;

    /**
     * The viewer id and device id are read from the config once here; later config changes do not
     * reach this request.
     */
    public LoginRequest2(MapHost host, String id, String password, ResponseListener callback)
    {
        super();
        this.host = host;
        this.session = ((Session2)this.host).config;
        this.callback = callback;
        apiKey = ((Session2)this.host).appKey;
        this.id = id;
        this.password = password;
        JsonValue store = (JsonValue) ((AppConfig)session).store;
        StringUtils.requireKey("g.viewer");
        viewerId = ((JsonValue)store).getString("g.viewer");
        deviceId = ((AppConfig)session).getDeviceId();
        handler = new LoginParser();
        request = handler;
    }

    /**
     * Success requires result "ok" and a non-empty token. Any failure reports code 8 to the
     * callback with the error and error_detail. The first holder value is 3 for "access_denied", 9
     * for "disabled" and 1 for anything else.
     */
    @Override
    public boolean isReady()
    {
        if (!handler.title.equals("ok") || StringUtils.isEmpty(handler.accessToken)) {
            if (handler.detail.equals("access_denied")) {
                callback.onResult(8, new ParamsHolder(3, handler.detail, handler.hint));
                return false;
            }
            if (handler.detail.equals("disabled")) {
                callback.onResult(8, new ParamsHolder(9, handler.detail, handler.hint));
                return false;
            }
            callback.onResult(8, new ParamsHolder(1, handler.detail, handler.hint));
            return false;
        }
        // The token is treated as expiring one minute early.
        long expiresAt = ((Session2)host).getServerTime() + handler.expiresMillis - 60000L;
        // A config fetch is queued only when the server's config label differs from the one stored
        // under "g.cfgLabel". As a worked example, expires_in 3600 gives 3,600,000 ms, so the
        // expiry passed on is server time plus 3,540,000.
        String configKey = ((JsonValue)((AppConfig)session).store).getString("g.cfgLabel");
        if (!StringUtils.equal(configKey, handler.config)) {
            BatchSyncManager queue = ((Session2)host).jobQueue;
            ConfigFetchJob fetch = new ConfigFetchJob(host);
            ((BatchSyncManager)queue).enqueue(fetch, false, false);
        }
        // The callback receives the token together with its absolute expiry time.
        callback.putLong(handler.accessToken, expiresAt);
        // The file and debug levels are set only if the reply held a "logging" object.
        if (handler.file != null) {
            ((AppConfig)session).setFileLogLevel(handler.file);
        }
        if (handler.debugInfo != null) {
            ((AppConfig)session).setDebugLogLevel(handler.debugInfo);
        }
        return true;
    }

    /**
     * Builds a relative path in which each value is url-encoded. The viewer parameter appears only
     * when a stored viewer id is non-empty, and the result is always true.
     */
    @Override
    public boolean appendTo(StringBuilder buffer)
    {
        buffer.append("account/login?api_key=");
        buffer.append(StringUtils.urlEncode(apiKey));
        buffer.append("&id=");
        buffer.append(StringUtils.urlEncode(id));
        buffer.append("&password=");
        buffer.append(StringUtils.urlEncode(password));
        buffer.append("&device=");
        buffer.append(StringUtils.urlEncode(deviceId));
        if (!StringUtils.isEmpty(viewerId)) {
            buffer.append("&viewer=");
            buffer.append(StringUtils.urlEncode(viewerId));
        }
        return true;
    }

    @Override
    public void cancel()
    {
        handler = new LoginParser();
        request = handler;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }

    @Override
    public int getStatus()
    {
        return 2;
    }

    /**
     * A streaming handler: onKey remembers the last key, and onValue stores the value under
     * whichever field that key names. accessToken and config start empty and expiresMillis starts
     * at zero, so a reply missing them leaves those defaults.
     */
    public static class LoginParser extends ResponseHolder
    {
        public String accessToken;
        public long expiresMillis;
        public String config;
        public String file;
        public String debugInfo;
        public JsonTreeBuilder logRequest;

        public LoginParser()
        {
            super();
            accessToken = "";
            expiresMillis = 0L;
            config = "";
        }

        @Override
        public boolean onKey(int context, String key)
        {
            message = key;
            // A "logging" key at depth 2 pushes a tree builder, so the whole nested value is
            // captured as one JSON tree rather than key by key.
            if (2 == context && message.equals("logging")) {
                logRequest = new JsonTreeBuilder(callback, context);
                ((JsonParser)callback).pushContext(logRequest);
            }
            return true;
        }

        @Override
        public boolean endObject(int context)
        {
            // The end of a depth-1 object pops this handler off the parser. The end of a depth-2
            // logging capture reads "file" and "debug" if the captured root is type 2, then drops
            // the builder.
            if (1 == context) {
                ((JsonParser)callback).popContext();
            } else if (2 == context && logRequest != null) {
                JsonValue settings = (JsonValue)logRequest.root;
                if (settings.type == 2) {
                    StringUtils.requireKey("file");
                    file = settings.getString("file");
                    debugInfo = settings.getString("debug");
                }
                logRequest = null;
            }
            return true;
        }

        @Override
        public boolean onValue(int context, JsonScanner scanner)
        {
            // Keys are matched regardless of depth, and a repeated key overwrites the earlier
            // value.
            if (message.equals("result")) {
                title = scanner.readStringCopy(true);
            } else if (message.equals("access_token")) {
                accessToken = scanner.readStringCopy(true);
            } else if (message.equals("expires_in")) {
                // expires_in arrives in seconds and is kept in milliseconds; for example 3600
                // becomes 3,600,000.
                expiresMillis = scanner.getLong() * 1000L;
            } else if (message.equals("error")) {
                detail = scanner.readStringCopy(true);
            } else if (message.equals("error_detail")) {
                hint = scanner.readStringCopy(true);
            } else if (message.equals("time")) {
                timestamp = scanner.getLong();
            } else if (message.equals("config")) {
                config = scanner.readStringCopy(true);
            }
            return true;
        }
    }
}
