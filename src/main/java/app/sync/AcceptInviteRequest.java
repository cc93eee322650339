package app.sync;

import app.location.api.RuleFilter;

/**
 * Joins a card through its invite code: POST cards/invites/<code>/accept, with the given member
 * data as body when there is any. The reply is the card.
 */
public class AcceptInviteRequest extends BaseRequest2
{
    public String code;
    public RuleFilter member;

    public AcceptInviteRequest(Callback callback, String code, RuleFilter member)
    {
        this.callback = callback;
        this.code = code;
        this.member = member;
    }

    @Override
    public String getMessage()
    {
        return member == null ? null : TimeFormat.serialize(member);
    }

    @Override
    public boolean appendTo(StringBuilder text)
    {
        text.append("cards/invites/");
        text.append(code);
        text.append("/accept");
        return false;
    }

    @Override
    public int getStatus()
    {
        return 2;
    }
}
