/*
 * Builds the relative URL for one card's activity feed and adds each filter as a query parameter
 * only when it is set. The first parameter written gets '?' and each later one gets '&'. getStatus
 * reports the request kind as 1.
 */
package app.sync;

public class ActivityUrl extends BaseRequest2
{
    public CardManager card;
    /**
     * The two timestamps and the limit use -1 to mean "not set". The two ids and sort use null to
     * mean "not set".
     */
    public long fromTimestamp;
    public long toTimestamp;
    public String fromId;
    public String toId;
    public long limit;
    public String sort;

    @Override
    public int getStatus()
    {
        return 1;
    }

    public ActivityUrl(
        BaseRequest2.Callback callback,
        CardManager card,
        long from_ts,
        long to_ts,
        String from_id,
        String to_id,
        long limit,
        String sort)
    {
        this.callback = callback;
        this.card = card;
        this.fromTimestamp = from_ts;
        this.toTimestamp = to_ts;
        this.fromId = from_id;
        this.toId = to_id;
        this.limit = limit;
        this.sort = sort;
    }

    @Override
    public boolean appendTo(StringBuilder sb)
    {
        sb.append("cards/");
        sb.append(this.card.tag);
        sb.append("/");
        sb.append("activity");

        // Records whether '?' has already been written, so that each later parameter uses '&'
        // instead.
        boolean appended = false;

        if (-1L != this.fromTimestamp)
        {
            sb.append('?');
            sb.append("from_ts=");
            sb.append(this.fromTimestamp);
            appended = true;
        }

        if (-1L != this.toTimestamp)
        {
            sb.append(appended ? '&' : '?');
            sb.append("to_ts=");
            sb.append(this.toTimestamp);
            appended = true;
        }

        if (null != this.fromId)
        {
            sb.append(appended ? '&' : '?');
            sb.append("from_id=");
            sb.append(this.fromId);
            appended = true;
        }

        if (null != this.toId)
        {
            sb.append(appended ? '&' : '?');
            sb.append("to_id=");
            sb.append(this.toId);
            appended = true;
        }

        if (-1L != this.limit)
        {
            sb.append(appended ? '&' : '?');
            sb.append("limit=");
            sb.append(this.limit);
            appended = true;
        }

        if (null != this.sort)
        {
            sb.append(appended ? '&' : '?');
            sb.append("sort=");
            sb.append(this.sort);
            appended = true;
        }

        return appended;
    }
}
