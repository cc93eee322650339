/*
 * Describes an HTTP action (type, URL, method, headers and JSON body) and copies it to and from a
 * JsonValue row. GeoInvite uses it for its invite action.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;

public class HttpActionData implements LocationRecord
{
    /**
     * The action type.
     */
    public String type;

    /**
     * The URL of the request.
     */
    public String url;

    /**
     * The request method.
     */
    public String method;

    /**
     * The headers of the request.
     */
    public RuleFilter headers;

    /**
     * The JSON payload of the request.
     */
    public RuleFilter json;

    @Override
    public void writeTo(RuleFilter target, int flags)
    {
        JsonValue row = (JsonValue) target;
        StringUtils.trace("type");
        row.putString("type", this.type);
        if (row.members != null) {
            row.putString("url", this.url);
        }
        if (row.members != null) {
            row.putString("method", this.method);
        }

        // Missing headers or body are replaced by empty objects and stored back into the fields.
        // Writing therefore also fills this instance, and readers get empty objects rather than
        // absent keys.
        if (this.headers == null) {
            this.headers = new JsonValue(2);
        }

        if (row.members != null) {
            row.members.put("headers", this.headers);
        }

        if (this.json == null) {
            this.json = new JsonValue(2);
        }

        if (row.members != null) {
            row.members.put("json", this.json);
        }
    }

    @Override
    public void readFrom(RuleFilter source)
    {
        StringUtils.trace("type");
        JsonValue row = (JsonValue) source;
        // Every field is reassigned from the source, replacing whatever this instance held before.
        this.type = row.getString("type");
        this.url = row.getString("url");
        this.headers = row.getElement("headers");
        this.method = row.getString("method");
        this.json = row.getElement("json");
    }
}
