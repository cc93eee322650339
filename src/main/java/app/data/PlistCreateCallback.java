package app.data;

import android.util.Log;

import e.f.a.a.e.n.j_2;
import e.f.a.a.e.n.k_2;
import e.f.a.a.f.f_2;

public class PlistCreateCallback implements k_2 {
	public final DriveManager owner;
	public PlistCreateCallback(DriveManager store) {owner = store;}

	@Override
	public void a(j_2 res) {
		f_2.a s = (f_2.a)res;
		// On success, the requery adds the new file's id to fileIds; failures are only logged.
		if (!s.o().p()) Log.e("Drive Manager", "Error creating plist");
		else DriveManager.runQuery(owner);
	}
}
