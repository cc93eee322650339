/*
 * Logs at debug level that the write named by label succeeded; for the label "visit" it logs
 * "visit written!". The manager argument is not stored.
 */
package app.data;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

public class FirestoreWriteSuccessLogger implements OnSuccessListener<Object> {
    public final String label;
    public FirestoreWriteSuccessLogger(FirestoreManager manager, String label) {
        this.label = label;
    }
    @Override
    public void onSuccess(Object x) {
        Void _x = (Void) x;
        Log.d("Firestore Manager", String.format("%s written!", label));
    }
}
