/*
 * Builds a request for the path "cards/types" that keeps the given callback and always reports
 * status 1.
 */
package app.sync;

/**
 * Request for the card types.
 */
public class CardTypesRequest extends BaseRequest2 {
	public CardTypesRequest(Callback handler) {
		this.callback = handler;
	}

	@Override
	public boolean appendTo(StringBuilder buf) {
		buf.append("cards/types");

		return false;
	}

	@Override
	public int getStatus() {
		return 1;
	}
}
