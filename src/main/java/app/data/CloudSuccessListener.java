package app.data;

import com.welriria.app.TappedApp;

import e.f.a.a.n.c_2;
import e.f.a.a.n.g_2;

public class CloudSuccessListener implements c_2<Void> {
    public final FirestoreManager owner;

    public CloudSuccessListener(FirestoreManager manager) {
        this.owner = manager;
    }

    /**
     * Whatever task is passed, this clears signingIn and refreshes the cloud status.
     */
    @Override
    public void a(g_2<Void> task) {
        this.owner.signingIn = false;
        TappedApp.mainActivity.setSeasonConfig(0);
    }
}
