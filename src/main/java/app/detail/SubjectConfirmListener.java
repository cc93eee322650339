package app.detail;

import android.content.DialogInterface;

import app.core.Event;
import app.device.StringUtils;
import app.sync.BatchSyncManager;
import app.sync.ConsentManager;
import app.sync.ConsentRequest2;
import app.sync.Session2;

public final class SubjectConfirmListener implements DialogInterface.OnClickListener
{
	public final ConsentManager presenter;
	//---------------------------------------------------------------------------------
	public SubjectConfirmListener(ConsentManager p)
	{
		presenter = p;
	}
	//---------------------------------------------------------------------------------
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		ConsentManager model = presenter;
		// Nothing happens unless model.host is set and one of the two StringUtils.equal checks
		// passes.
		if (model.host != null &&
				(StringUtils.equal("subject", "subject") || StringUtils.equal("subject", "guardian"))) {
			model.writeConsentFields(true, "subject", 0x37L);
			model.inFlight = true;
			BatchSyncManager queue = ((Session2) model.host).jobQueue;
			// When the queue state is 1, the listener and any pending listener are handed over
			// directly, and the pending one is cleared so it is passed only once. Otherwise a
			// ConsentRequest2 is queued.
			if (queue.state == 1) {
				ConsentManager.ConsentListener listener = new ConsentManager
					.ConsentListener(model, true);
				model.host.addListener(listener);
				Event pending = model.listener;
				if (pending != null) {
					model.host.removeListener(pending);
					model.listener = null;
				}
				queue.start();
			}
			else {
				ConsentManager.ConsentUpdateCallback callback = new ConsentManager.ConsentUpdateCallback(model);
				ConsentRequest2 request = new ConsentRequest2(callback, model.draft);
				queue.enqueue(request, false, true);
			}
		}
	}
}
