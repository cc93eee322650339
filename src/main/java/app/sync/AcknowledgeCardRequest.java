/*
 * Builds the acknowledge request for one card: the card's tag is kept as cardId, and appendTo
 * writes the path cards/<cardId>/state/acknowledge into the given builder.
 */
package app.sync;

public class AcknowledgeCardRequest extends
		BaseRequest2 {

	public String 			cardId;

	public AcknowledgeCardRequest(Callback callback, CardManager card) {

		this.callback = callback;
		
		this.cardId = card.tag;
		
	}

	@Override
	public int getStatus() {

		return 2;
		
	}

	@Override
	public boolean appendTo(StringBuilder sb) {
		
		sb.append("cards/");
		
		sb.append(this.cardId);
		
		sb.append("/state/acknowledge");
		
		return false;
		
	}
	
}
