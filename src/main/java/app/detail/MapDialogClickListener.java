package app.detail;

import android.content.DialogInterface;

import app.base.BaseActivity;

import app.sync.e0;
import app.sync.n8;
import app.sync.p1;
import app.sync.p5;
import app.sync.p9;
import app.sync.w3;
import app.sync.y3;

/**
 * Dialog click handler that returns to MapScrollViewController.
 */
public final class MapDialogClickListener implements DialogInterface.OnClickListener
{
	public final e.e.a.a.v mapHost;
	public final e0 presenter;
	public final BaseActivity navigator;
	//----------------------------------------------------------------------------------------------
	public MapDialogClickListener(e.e.a.a.v in, e0 p, BaseActivity n)
	{
		mapHost = in;
		presenter = p;
		navigator = n;
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The model work is skipped when j() returns null. The pop back to
		// "MapScrollViewController" happens on every click regardless.
		if (((w3) ((p5) mapHost).J).j() != null) {
			y3 model = (y3)presenter;
			model.a(false, null, 0x37L);
			p1 queue = ((p5) model.b).w;
			// A p9 request is queued only when the queue's n is not 1. In that case f is set
			// first.
			if (((n8) queue).n != 1) {
				model.f = true;
				p9 request = new p9(
						new y3.c_2(model),
						model.d);
				((n8) queue).a(request, false, true);
			}
		}
		navigator.popBackStack("MapScrollViewController");
	}
}
