package app.detail;

import android.content.DialogInterface;

import app.base.BaseActivity;

import app.core.EventSource;
import app.sync.BatchSyncManager;
import app.sync.ConsentManager;
import app.sync.ConsentRequest2;
import app.sync.Session2;

/**
 * Dialog click handler that returns to MapScrollViewController.
 */
public final class MapDialogClickListener implements DialogInterface.OnClickListener
{
	public final EventSource mapHost;
	public final ConsentManager presenter;
	public final BaseActivity navigator;
	//----------------------------------------------------------------------------------------------
	public MapDialogClickListener(EventSource in, ConsentManager p, BaseActivity n)
	{
		mapHost = in;
		presenter = p;
		navigator = n;
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The model work is skipped when there are no stored credentials. The pop back to
		// "MapScrollViewController" happens on every click regardless.
		if (((Session2) mapHost).config.getCredentials() != null) {
			ConsentManager model = presenter;
			model.writeConsentFields(false, null, 0x37L);
			BatchSyncManager queue = ((Session2) model.host).jobQueue;
			// A ConsentRequest2 is queued only when the queue state is not 1. In that case
			// inFlight is set first.
			if (queue.state != 1) {
				model.inFlight = true;
				ConsentRequest2 request = new ConsentRequest2(
						new ConsentManager.ConsentRevokeCallback(model),
						model.draft);
				queue.enqueue(request, false, true);
			}
		}
		navigator.popBackStack("MapScrollViewController");
	}
}
