/*
 * Reconciles a shared card and its invite with a server reply. CardInviteHandler reads the reply's
 * type field. A card_invite updates the card from the reply, then either sets the invite's status
 * to 4 or sends the invite on through SendTask. A card_member replaces the card in the manager
 * with a CardMember built from the reply. Any other type, and most failures, fall back to
 * acceptInvite, which sets status 7, fires a card event and removes the card from the manager.
 */
package app.sync;

import app.device.StringUtils;
import app.location.api.RuleFilter;
import app.core.Event;

public class CardInviteRequest extends ActivityUpdater {
    public TicketHandler card;
    public boolean isAccepted;
    public InviteContext invite;

    public static class CardInviteHandler extends ActivityListener<CardInviteRequest> {

        public CardInviteHandler(CardInviteRequest owner) {
            this.owner = owner;
        }

        @Override
        public void onItem(BaseRequest2 c, RuleFilter m) {
            StringUtils.check("type");
            String type = ((JsonValue) m).getString("type");
            if (type.equals("card_invite")) {
                // isAccepted chooses between finishing locally, with status 4 and a card event,
                // and passing the invite on through SendTask with the card.
                ModelUpdater.applyInviteEntry(((CardInviteRequest) this.owner).card, (JsonValue) m);
                if (((CardInviteRequest) this.owner).isAccepted) {
                    ((ShareTarget) ((CardInviteRequest) this.owner).invite).status = 4;
                    this.owner.card.onEvent(this.owner.host, 25, 2, this.owner.card);
                } else {
                    new InviteTasks.SendTask(this.owner.host, null, this.owner.invite, this.owner.card, 25, 1, 2, 4).execute();
                }
            } else if (type.equals("card_member")) {
                ((ShareTarget) ((CardInviteRequest) this.owner).invite).status = 4;
                // The card_member branch first sets status 4 and notifies, then swaps the card in
                // the manager for a CardMember filled from the same reply.
                this.owner.card.onEvent(this.owner.host, 25, 2, this.owner.card);
                ((CardManager) ((CardInviteRequest) this.owner).target).removePlace(((CardInviteRequest) this.owner).card);
                CardMember member = new CardMember();
                ModelUpdater.applyCard(member, (JsonValue) m);
                ((CardManager) ((CardInviteRequest) this.owner).target).addCard(member);
            } else {
                CardInviteRequest.acceptInvite((CardInviteRequest) this.owner);
            }
        }

        @Override
        public void onFailure(BaseRequest2 c, String code) {
            // invalid_access sets status 7 and notifies like acceptInvite, but flushes the request
            // instead of removing the card; every other failure code goes through acceptInvite.
            if (code.equals("invalid_access")) {
                ((ShareTarget) ((CardInviteRequest) this.owner).invite).status = 7;
                this.owner.card.onEvent(this.owner.host, 25, 4, this.owner.card);
                ((CardInviteRequest) this.owner).flush();
                return;
            }
            CardInviteRequest.acceptInvite((CardInviteRequest) this.owner);
        }
    }

    /**
     * card must be a CardItem whose card field is the invite this request tracks; that invite is
     * read once here.
     */
    public CardInviteRequest(MapHost context, CardManager target, TicketHandler card) {
        this.host = context;
        this.target = target;
        this.card = card;
        this.invite = (InviteContext) ((CardItem) this.card).card;
    }

    /**
     * Shared fallback for unrecognised reply types and for failures other than invalid_access; the
     * card always leaves the target manager.
     */
    public static void acceptInvite(CardInviteRequest owner) {
        ((ShareTarget) owner.invite).status = 7;
        Event support = owner.card;
        support.onEvent(owner.host, 25, 4, support);
        ((CardManager) owner.target).removePlace(owner.card);
    }
}
