package app.data;

import com.welriria.app.TappedApp;

import e.f.a.a.e.n.j_2;
import e.f.a.a.e.n.k_2;
import e.f.a.a.f.g_2;
import app.drawable.DrawableResources;

public class DriveTrashCallback implements k_2 {
    public final DriveManager syncManager;

    public DriveTrashCallback(DriveManager manager) {
        syncManager = manager;
    }

    @Override
    public void a(j_2 r) {
        g_2.a result = (g_2.a) r;
        if (result.o().p()) {
            if (((e.f.a.a.i.f.o0) result).b.b()) {
                TappedApp.showAlert(DrawableResources.ic_note, "Tracking log data are in Google Drive trash",
                        "To prevent permanent loss of data move data \"" + syncManager.dataFolderName + "\" out of Google Drive Trash.");
            }
        }
    }
}
