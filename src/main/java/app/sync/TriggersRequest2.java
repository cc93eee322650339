/*
 * Sends the given rule filter, serialized by TimeFormat, as the body of a request to
 * "users/self/triggers".
 */
package app.sync;

import app.location.api.RuleFilter;

public class TriggersRequest2
        extends BaseRequest2 {

    public RuleFilter user;

    public TriggersRequest2(Callback callback, RuleFilter entity) {
        this.callback = callback;
        this.user = entity;
    }

    @Override
    public String getMessage() {
        return TimeFormat.serialize(this.user);
    }

    @Override
    public boolean appendTo(StringBuilder output) {
        output.append("users/self/triggers");
        // False: the path has no query string.
        return false;
    }

    @Override
    public int getStatus() {
        return 2;
    }

}
