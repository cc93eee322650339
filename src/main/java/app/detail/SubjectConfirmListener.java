package app.detail;

import android.content.DialogInterface;

import app.sync.e0;
import app.sync.n8;
import app.sync.p5;
import app.sync.p9;
import app.sync.y3;

public final class SubjectConfirmListener implements DialogInterface.OnClickListener
{
	public final e0 presenter;
	//---------------------------------------------------------------------------------
	public SubjectConfirmListener(e0 p)
	{
		presenter = p;
	}
	//---------------------------------------------------------------------------------
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		y3 model = (y3)presenter;
		// Nothing happens unless model.b is set and one of the two c0.a checks passes.
		if (model.b != null &&
				(e.e.a.d.c0.a("subject", "subject") || e.e.a.d.c0.a("subject", "guardian"))) {
			model.a(true, "subject", 0x37L);
			model.f = true;
			n8 queue = (n8) ((p5) model.b).w;
			// When n is 1, the listener and any pending e_4 are handed over directly, and e_4 is
			// cleared so it is passed only once. Otherwise a p9 request is queued.
			if (queue.n == 1) {
				y3.b listener = new y3
					.b(model, true);
				model.b.a(listener);
				e.e.a.a.s pending = model.e_4;
				if (pending != null) {
					model.b.b(pending);
					model.e_4 = null;
				}
				queue.b();
			}
			else {
				y3.d_2 callback = new y3.d_2(model);
				p9 request = new p9(callback, model.d);
				queue.a(request, false, true);
			}
		}
	}
}
