/*
 * Logs a failed Firestore log write as a warning together with its exception; the manager passed
 * in is not kept.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public class FirestoreLogErrorHandler implements OnFailureListener {
    public FirestoreLogErrorHandler(FirestoreManager manager) {
    }
    @Override
    public void onFailure(Exception e) {
        Log.w("Firestore Manager", "Error writing log", e);
    }
}
