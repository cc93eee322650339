package app.data;

import android.util.Log;

import e.f.a.a.n.e_2;

public class FirestoreWriteSuccessLogger implements e_2 {
    public final String label;
    public FirestoreWriteSuccessLogger(FirestoreManager manager, String label) {
        this.label = label;
    }
    /**
     * Logs the label on success, so "log" gives "log written!".
     */
    @Override
    public void a(Object x) {
        Void _x = (Void) x;
        Log.d("Firestore Manager", String.format("%s written!", label));
    }
}
