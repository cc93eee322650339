package app.data;

import android.util.Log;

import com.google.android.gms.common.api.Status;

import e.f.a.a.e.n.j_2;
import e.f.a.a.e.n.k_2;

public class PlistWriteCallback implements k_2 {
	public PlistWriteCallback(DriveManager owner) {}

	@Override
	public void a(j_2 res) {
		Status s = (Status)res;
		s.o();
		// Failures are only logged; no requery follows.
		if (!s.p()) Log.e("Drive Manager", "Error writing plist");
	}
}
