package app.data;

import android.util.Log;

import com.google.android.gms.common.api.Status;

import e.f.a.a.e.n.j_2;
import e.f.a.a.e.n.k_2;

public class DriveChangeListener implements k_2 {
    /**
     * The manager passed in is not kept.
     */
    public DriveChangeListener (DriveManager mgr) {}

    @Override
    public void a(j_2 result)
    {
        // Casts the result to Status and logs only when its check passes.
        final Status status = (Status)result;
        status.o();
        if (status.p())
            Log.i("Drive Manager", "Change Listener Attached");
    }
}
