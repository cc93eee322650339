/*
 * Holds an account's ids, tokens, profile fields and extra data; lastSync starts at zero and every
 * other field stays unset until assigned.
 */
package app.sync;

import app.core.MessageSource;
import app.location.api.RuleFilter;

public class TicketData implements MessageSource {
    public long lastSync;
    public String userId;
    public String accessToken;
    public String refreshToken;
    public String displayName;
    public String avatarUrl;
    public String email;
    public RuleFilter extras;

    public TicketData() {
        this.lastSync = 0;
    }
}
