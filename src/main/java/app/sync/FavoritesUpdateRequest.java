/*
 * Sends a local favorites change to the server and applies or recovers from the answer. The
 * serialized entry forms the message, appendTo builds the update path with the known version, and
 * FavoritesUpdateResponse fills result, version, time and error fields while parsing. isReady then
 * merges on "ok" or, on a version mismatch, queues a full favorites reload.
 */
package app.sync;

import app.location.api.RuleFilter;
import app.gogo.session.json.JsonParser;
import app.gogo.session.json.JsonScanner;

public class FavoritesUpdateRequest extends BaseRequest {
    public FavoritesUpdateResponse response;
    public RuleFilter entry;
    public String version;
    public long timestamp;
    public MapHost host;

    /**
     * Reads "result" at depth 1 and version, time, error and error_detail at depth 2; other keys
     * are ignored.
     */
    public static class FavoritesUpdateResponse extends ResponseHolder {
        public String version;

        @Override
        public boolean onValue(int i, JsonScanner jsonScanner) {
            switch (i) {
                case 1:
                    if (this.message.equals("result")) {
                        this.title = jsonScanner.readStringCopy(true);
                        break;
                    }
                    break;
                case 2:
                    if (this.message.equals("version")) {
                        this.version = jsonScanner.readStringCopy(true);
                    } else if (this.message.equals("time")) {
                        this.timestamp = jsonScanner.getLong();
                    } else if (this.message.equals("error")) {
                        this.detail = jsonScanner.readStringCopy(true);
                    } else if (this.message.equals("error_detail")) {
                        this.hint = jsonScanner.readStringCopy(true);
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int i) {
            // Leaving the top-level object pops the parser context back to the caller.
            if (i == 1) {
                ((JsonParser) this.callback).popContext();
            }
            return true;
        }
    }

    public FavoritesUpdateRequest(MapHost host, RuleFilter entry, String version, long timestamp) {
        this.host = host;
        this.entry = entry;
        this.version = version;
        this.timestamp = timestamp;
        this.response = new FavoritesUpdateResponse();
        this.request = this.response;
    }

    @Override
    public String getMessage() {
        return TimeFormat.serialize(this.entry);
    }

    @Override
    public boolean isReady() {
        // Returns false only on "failure"; "ok" merges the entry using the server's version and
        // this request's timestamp, and any other result counts as done without merging.
        if (this.response.title.equals("ok")) {
            ((Session2) this.host).getFavoritesManager().mergeOperations(this.entry, this.response.version, this.timestamp);
        } else if (this.response.title.equals("failure")) {
            // A version mismatch means the local copy is stale, so a full FavoritesRequest is
            // queued.
            if (this.response.detail.equals("version_mismatch")) {
                ((Session2) this.host).jobQueue.enqueue(new FavoritesRequest(this.host), false, true);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns 2 against another update request and 0 against anything else.
     */
    @Override
    public int compareRoute(RouteRequest other) {
        if (other instanceof FavoritesUpdateRequest) {
            return 2;
        }
        return 0;
    }

    /**
     * Replaces the parsed response so a retry starts from empty fields.
     */
    @Override
    public void cancel() {
        this.response = new FavoritesUpdateResponse();
        this.request = this.response;
    }

    @Override
    public boolean appendTo(StringBuilder stringBuilder) {
        stringBuilder.append("users/self/favorites/update");
        // The path is appended even without a version, but false marks the request unusable.
        if (this.version == null) {
            return false;
        }
        stringBuilder.append("?version=");
        stringBuilder.append(this.version);
        return true;
    }
}
