package app.sync;

/**
 * Removes one object from a card: DELETE cards/<card id>/objects/<object id>.
 */
public class CardObjectRequest extends BaseRequest2
{
    public CardManager card;
    public ServiceListener2 object;

    public CardObjectRequest(Callback callback, CardManager card, ServiceListener2 object)
    {
        this.callback = callback;
        this.card = card;
        this.object = object;
    }

    @Override
    public boolean appendTo(StringBuilder text)
    {
        text.append("cards/");
        text.append(card.tag);
        text.append("/objects/");
        text.append(object.getName());
        return false;
    }

    @Override
    public int getStatus()
    {
        return 4;
    }
}
