/*
 * Applies a server acknowledgement to the store of whichever card is active on the target manager
 * when the reply arrives; if no card is active, the reply is dropped. An invalid_access failure
 * flushes the request, and other failure codes are ignored.
 */
package app.sync;

import app.location.api.RuleFilter;

public class CardMemberRequest extends ActivityUpdater {
    public static class CardMemberHandler extends ActivityListener<CardMemberRequest> {

        public CardMemberHandler(CardMemberRequest owner) {
            this.owner = owner;
        }

        @Override
        public void onItem(BaseRequest2 c, RuleFilter m) {
            CardListener listener = this.owner.target.activeCard;
            if (listener != null) {
                ModelUpdater.applyAcknowledgement(((CardMember) listener).getStore(), m);
            }
        }

        @Override
        public void onFailure(BaseRequest2 c, String code) {
            if (code.equals("invalid_access")) {
                ((CardMemberRequest) this.owner).flush();
            }
        }
    }

    public CardMemberRequest(MapHost member, CardManager listener) {
        this.host = member;
        this.target = listener;
    }
}
