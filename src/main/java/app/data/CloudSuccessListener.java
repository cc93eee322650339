/*
 * Runs when a Firestore task completes, whether it succeeded or failed. It clears the owner's
 * signingIn flag and then calls setSeasonConfig(0) on the main activity.
 */
package app.data;

import com.welriria.app.TappedApp;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class CloudSuccessListener implements OnCompleteListener<Void> {
    public final FirestoreManager owner;

    public CloudSuccessListener(FirestoreManager manager) {
        this.owner = manager;
    }

    @Override
    public void onComplete(Task<Void> task) {
        this.owner.signingIn = false;
        TappedApp.mainActivity.setSeasonConfig(0);
    }
}
