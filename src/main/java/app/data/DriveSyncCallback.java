package app.data;

import android.util.Log;

import com.google.android.gms.common.api.Status;

import e.f.a.a.e.n.j_2;
import e.f.a.a.e.n.k_2;

public class DriveSyncCallback implements k_2 {
    public final DriveManager manager;

    public DriveSyncCallback(DriveManager manager) {
        this.manager = manager;
    }

    @Override
    public void a(j_2 r) {
        Status status = (Status) r;
        status.o();
        if (!status.p()) {
            Log.e("Drive Manager", "Failed to Sync");
        }
        DriveManager.runQuery(manager);
    }
}
