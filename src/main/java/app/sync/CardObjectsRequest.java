/*
 * Requests one card's objects with activity included. The path is built from the card's tag, and
 * the body is the source's data serialized by TimeFormat.
 */
package app.sync;

public class CardObjectsRequest extends BaseRequest2
{
    public CardManager cardRef;
    public ServiceListener2 source;

    public CardObjectsRequest(Callback callback, CardManager cardRef,
            ServiceListener2 source)
    {
        this.callback = callback;
        this.cardRef = cardRef;
        this.source = source;
    }

    @Override
    public String getMessage()
    {
        // The body is rebuilt from the source's current data on each call.
        return TimeFormat.serialize(source.getData());
    }

    @Override
    public boolean appendTo(StringBuilder text)
    {
        text.append("cards/");
        text.append(cardRef.tag);
        text.append("/objects");
        text.append("?activity=true");
        return true;
    }

    @Override
    public int getStatus()
    {
        return 2;
    }

}
