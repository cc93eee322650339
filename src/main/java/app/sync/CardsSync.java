package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;

/**
 * Fetches the user's cards (GET cards) and brings the card manager in line: a card not known yet
 * is created and added, a known one is updated, and a card the server no longer lists is removed.
 */
public class CardsSync extends ActivityUpdater
{
    public CardsSync(MapHost host)
    {
        this.host = host;
    }

    public void start()
    {
        BatchSyncManager queue = ((Session2) host).jobQueue;
        StringUtils.retain(this);
        queue.enqueue(new CardsLabel(new CardsCallback(this)), true, true);
    }

    public final void applyCards(RuleFilter list)
    {
        CardManager2 manager = ((Session2) host).getCardManager();
        if ((manager == null) || (list == null)) {
            return;
        }
        JsonValue cards = (JsonValue) list;
        CardManager[] known = manager.cards.toArray(new CardManager[0]);
        java.util.Vector<CardManager> listed = new java.util.Vector<CardManager>();
        for (int i = 0; i < cards.size(); i++) {
            JsonValue item = (JsonValue) cards.getElement(i);
            CardManager card = manager.findCardByKey(item.getString("id"));
            if (card == null) {
                card = new CardManager();
                card.setState(16);
                ModelUpdater.applySync(card, item);
                manager.addCard(card);
            } else {
                ModelUpdater.applySync(card, item);
            }
            listed.addElement(card);
        }
        for (CardManager card : known) {
            if (!listed.contains(card)) {
                card.setState(1);
                manager.removeCard(card);
            }
        }
    }

    public static class CardsCallback extends ActivityListener<CardsSync>
    {
        public CardsCallback(CardsSync owner)
        {
            this.owner = owner;
        }

        @Override
        public void onItem(BaseRequest2 request, RuleFilter result)
        {
            StringUtils.checkKey("cards");
            owner.applyCards(((JsonValue) result).getElement("cards"));
        }

        @Override
        public void onFailure(BaseRequest2 request, String error)
        {
        }
    }
}
