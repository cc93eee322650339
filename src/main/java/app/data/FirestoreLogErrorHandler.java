package app.data;

import android.util.Log;

import e.f.a.a.n.d_2;

public class FirestoreLogErrorHandler implements d_2 {
    public FirestoreLogErrorHandler(FirestoreManager manager) {
    }
    /**
     * A failed log write only produces a warning; nothing retries.
     */
    @Override
    public void a(Exception e) {
        Log.w("Firestore Manager", "Error writing log", e);
    }
}
