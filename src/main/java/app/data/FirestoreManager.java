/*
 * Keeps a signed-in user's tracking logs in Firestore under users/{uid}/logs, one document per log
 * file name, with the serialized Value held as a Blob in a "bytes" field. Auth changes and reload
 * attach a snapshot listener whose onEvent collects log document names into the inherited pending
 * collection. On the first event after startup it uploads local log files that Firestore lacks,
 * re-attaches the listener, then starts LogLoadTask to load today's log into the LocationTracker.
 * reload also handles moving back to local storage (download missing logs, then sign out) and
 * shows a first-run storage choice dialog. getItem blocks, so it runs off the main thread inside
 * LogLoadTask, while setItem and removeItem queue writes and only log their outcome.
 */
package app.data;

import app.plist.ObjectArray;
import app.plist.Value;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.Blob;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.welriria.app.TappedApp;

import com.welriria.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirestoreManager extends SyncStore implements FirebaseAuth.AuthStateListener, EventListener<QuerySnapshot> {

    public final FirebaseFirestore firestore;
    public final FirebaseAuth auth;

    /**
     * Last signed-in user seen by attachLogListener; null while signed out, and every document
     * path below is built from its uid.
     */
    public FirebaseUser user;
    /**
     * Registration of the snapshot listener on the current user's logs collection; it must be
     * removed before a new one is added, or each change would be delivered twice.
     */
    public ListenerRegistration logListener;
    public boolean signingIn;

    /**
     * Built eagerly when the class loads.
     */
    public static FirestoreManager instance = new FirestoreManager();

    public FirestoreManager() {

        // requiresNetwork is an inherited SyncStore field, set because every operation here goes
        // through Firestore.
        this.firestore = FirebaseFirestore.getInstance();
        this.requiresNetwork = true;
        this.auth = FirebaseAuth.getInstance();

        try {
            // FirebaseAuth calls a newly registered AuthStateListener once with the current state,
            // so attachLogListener runs soon after construction even without a sign-in event.
            this.auth.addAuthStateListener(this);

        } catch (Exception e) {
            // a failed listener registration is ignored
        }
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        attachLogListener();
    }

    public final void attachLogListener() {

        // Reads the current user rather than the stored one, so a sign-out leaves user null and no
        // listener is re-attached.
        FirebaseUser new_user = FirebaseAuth.getInstance().getCurrentUser();

        // The old registration is dropped only when a previous user existed, before user is
        // overwritten.
        if (this.user != null)
            this.logListener.remove();

        this.user = new_user;

        if (this.user != null) {

            // Logs are documents under users/{this.user.getUid()}/logs, keyed by log file name.
            this.logListener = this.firestore.collection("users")
                .document(this.user.getUid())
                .collection("logs")
                .addSnapshotListener(this);

            // The spinner covers the wait for the listener's first snapshot, which onEvent
            // handles.
            TappedApp.toggleSpinner("Updating Tracking Logs…");
        }
    }

    @Override // SyncStore
    public void reload() {

        // A stored value of 2 selects cloud storage; LogLoadTask writes this same preference from
        // its mode.
        if (Prefs.getIntValue("pref_useCloud") == 2) {

            // user preference is cloud storage, so attach snapshot listener (creating sign in, if necessary)
            if (this.user == null) {
                this.launchAuthUi();

            } else {

                // Removing first keeps a single active listener when reload runs repeatedly for
                // the same user.
                if (this.logListener != null)
                    this.logListener.remove();

                this.logListener = this.firestore.collection("users")
                        .document(this.user.getUid())
                        .collection("logs")
                        .addSnapshotListener(this);
            }

        } else {

            // user preference is local storage
            if (this.user != null) {

                // fetch tracking logs that don't already have a local copy
                TappedApp.toggleSpinner("Updating Tracking Logs…");

                ArrayList<String> logFiles = TrackLogManager.listLogFiles();
                // Keeps only the names known in Firestore that have no local file, e.g. pending
                // {a, b} with local files {a} queues a fetch of b only.
                ArrayList<String> pendingClone = new ArrayList<>(this.pending.size());

                for (String filename : this.pending) {

                    if (logFiles.indexOf(filename) < 0)
                        pendingClone.add(filename);
                }

                for (String filename : pendingClone) {

                    // asynchronous file fetch from Firestore (via callback handlers)
                    DocumentReference docRef = this.firestore
                                                .collection("users")
                                                .document(user.getUid())
                                                .collection("logs")
                                                .document(filename);

                    // Each fetch is independent; FileWriteCallback receives the snapshot for its
                    // own file name, and failures are reported on the main thread.
                    final Task<DocumentSnapshot> snapshotTask = docRef.get();

                    final FileWriteCallback writeCallback = new FileWriteCallback(this, filename);
                    snapshotTask.addOnSuccessListener(writeCallback);

                    final FirestoreLogFailureHandler logFailureHandler = new FirestoreLogFailureHandler(this);
                    snapshotTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, logFailureHandler);
                }

                TappedApp.toggleSpinner(null);

                // Sign-out is requested right after the fetches are queued, without waiting for
                // them to finish.
                AuthUI.getInstance()
                        .signOut(TappedApp.mainActivity).addOnCompleteListener(new CloudSuccessListener(this));

            } else if (Prefs.getFlag("cloudFirstRun")) {

                TappedApp.mainActivity.setSeasonConfig(0);

            } else {

                // With local logs present the dialog offers to move them; with none it only asks
                // where to store new ones.
                boolean has_logs = (TrackLogManager.listLogFiles().size() > 0);
                String title = has_logs
                                ? "Google Firestore Storage is Available"
                                : "Choose Storage Option";

                String message = has_logs
                                ? "Should Tracking Logs be moved to Google Firestore and made available on all your Android devices?"
                                : "Should Tracking Logs be stored on Google Firestore and made available on all your Android devices?";

                AlertDialog.Builder builder = new AlertDialog.Builder(TappedApp.mainActivity)
                        .setTitle(title)
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton("Use Firestore", new FirstRunAcceptListener(this))
                        .setNegativeButton("Local Only", new FirstRunDismissListener(this))
                        .setMessage(message);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override // SyncStore
    public <X extends Value> X getItem(String filename) {

        // user must be non-null here; the uid picks the per-user logs collection.
        DocumentReference docRef = this.firestore.collection("users")
                .document(this.user.getUid())
                .collection("logs")
                .document(filename);

        X value = null;

        // Tasks.await blocks the calling thread and throws if called on the main thread, so this
        // method belongs on a worker thread such as LogLoadTask.doInBackground.
        final Task<DocumentSnapshot> snapshotTask = docRef.get();

        try {
            // synchronous file fetch from Firestore
            Tasks.await(snapshotTask);
            DocumentSnapshot doc = snapshotTask.getResult();

            Map<String, Object> log = doc.getData();

            // getData returns null for a missing document, so a log that does not exist yields a
            // null result instead of an error.
            if (log != null) {
                // Reads the same "bytes" Blob layout written by setItem and by the startup upload
                // in onEvent, so stored logs round-trip through Value.parse.
                Blob blob = (Blob) log.get("bytes");
                byte[] bytes = blob.toBytes();

                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                value = (X) Value.parse(bis);
            }

        } catch (Exception ex) {
            // Any failure (wait interrupted, fetch error, parse error) is logged and the method
            // still returns null.
            Log.e("Firestore Manager", String.format("%s read failed!", filename));
        }

        return value;
    }

    @Override // SyncStore
    public void setItem(Value value, String filename) {

        // Serialization errors or a null user are caught here; errors from the upload itself
        // arrive later in the failure listener.
        try {
            Map<String, Object> log = new HashMap<>();

            byte[] bytes = value.toBinary();
            Blob blob = Blob.fromBytes(bytes);

            log.put("bytes", blob);

            DocumentReference docRef = this.firestore.collection("users")
                    .document(this.user.getUid())
                    .collection("logs")
                    .document(filename);

            // asynchronous file upload to Firestore
            Task<Void> uploadTask = docRef.set(log);

            // Without an executor argument the Play Services Task runs this listener on the main
            // thread.
            uploadTask.addOnSuccessListener(new OnSuccessListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    Void ignored = (Void)o;
                    Log.d("Firestore Manager", "Log successfully written!");
                }
            });

            final OnFailureListener writeFailureHandler = new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Log.w("Firestore Manager", "Error writing log", e);
                }
            };
            uploadTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, writeFailureHandler);

        } catch (Exception ex) {
            Log.e("Firestore Manager", String.format("%s write failed!", filename));
        }
    }

    @Override // SyncStore
    public void removeItem(String filename) {

        // Unlike setItem, this path has no try/catch, so a null user surfaces to the caller.
        DocumentReference docRef = this.firestore.collection("users")
            .document(this.user.getUid())
            .collection("logs")
            .document(filename);

        // queue a delete of the document
        Task<Void> deleteTask = docRef.delete();
        deleteTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new OnSuccessListener<Object>() {
            @Override
            public void onSuccess(Object o) {
                Void ignored = (Void)o;
                Log.d("Firestore Manager", "Log successfully deleted!");
            }
        });
        final OnFailureListener failureHandler = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w("Firestore Manager", "Error deleting log", e);
            }
        };
        deleteTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, failureHandler);
    }

    /**
     * Resets the storage preference to local (0) so later reloads take the local branch.
     */
    public void showStorageFallback() {

        TappedApp.showAlert(0, "Unable to Use Google Firestore", "Logs will be stored locally.");
        Prefs.storeInt("pref_useCloud", 0);
        TappedApp.mainActivity.setSeasonConfig(0);
    }

    public static void startSignIn(FirestoreManager fman) { fman.launchAuthUi(); }
    /**
     * Either starts the FirebaseUI sign-in flow or, when someone is already signed in, attaches
     * the listener directly.
     */
    public final void launchAuthUi() {

        final FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.getCurrentUser() == null) {
            // the user is not signed in -- start the login flow
            final List<AuthUI.IdpConfig> list = Arrays.asList(
                    new AuthUI.IdpConfig.EmailBuilder().build(),
                    new AuthUI.IdpConfig.GoogleBuilder().build()
            );
            FragmentActivity activity = TappedApp.mainActivity;

            // The sign-in result comes back to the main activity's onActivityResult under request
            // code 111.
            activity.startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder()
                            .setAvailableProviders(list)
                            .setLogo(R.drawable.logo)
                            // the theme must be a style resource
                            .setTheme(R.style.ActionBar)
                            .build(),
                    111);
        } else {
            // the user is already signed in -- attach snapshot listener
            this.attachLogListener();
        }
    }

    /* ************************** EventListener Members **************************/
    @Override
    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {


        // On a listener error nothing in pending or ready changes; the method only logs and
        // returns.
        if (error != null) {
            Log.w("Firestore Manager", "Listen failed.", error);
            return;
        }

        for (DocumentChange change : value.getDocumentChanges()) {

            String path = change.getDocument().getId();

            // Only documents whose id parses as a log file date are tracked, so other documents in
            // the collection are ignored.
            if (TrackLogManager.parseFileDate(path) != null) {

                // DocumentChange.Type ordinals are ADDED (0), MODIFIED (1) and REMOVED (2);
                // modifications leave pending unchanged because the name is already there.
                switch (change.getType().ordinal()) {
                    case 0:
                        this.pending.add(path);
                        break;
                    case 2:
                        this.pending.remove(change.getDocument().getId());
                        break;
                }
            }
        }

        // Until LogLoadTask has finished with a cloud mode, ready stays false and each snapshot
        // reaches this block.
        if (!this.ready) {

            if (TappedApp.startupFlag) {
                // reset the startup flag and upload local logs that are not yet in Firestore
                TappedApp.startupFlag = false;
                // spawn spinner while waiting for synchronization
                TappedApp.toggleSpinner("Updating Tracking Logs…");

                // Removes names Firestore already holds, so only local-only logs are uploaded,
                // e.g. local {a, b, c} with pending {b} uploads a and c.
                ArrayList<String> logFiles = TrackLogManager.listLogFiles();

                for (String filename : this.pending) {

                    int index = logFiles.indexOf(filename);
                    if (index >= 0)
                        logFiles.remove(index);
                }

                // Detaching before the uploads keeps their own snapshot events from reaching
                // pending while it is about to be cleared.
                this.logListener.remove();

                // asynchronous file write to Firestore
                for (String filename : logFiles) {

                    try {
                        File file = new File(TappedApp.filesDir.getPath(), filename);
                        // The buffer is sized to the file length and readFully fills it exactly,
                        // so the Blob holds the whole file.
                        byte[] bytes = new byte[(int) file.length()];

                        FileInputStream fis = new FileInputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        DataInputStream dis = new DataInputStream(bis);
                        try {
                            // The stream is closed in finally, even when the read fails.
                            dis.readFully(bytes);
                        } finally {
                            dis.close();
                        }

                        Map<String, Object> log = new HashMap<>();
                        Blob blob = Blob.fromBytes(bytes);
                        log.put("bytes", blob);

                        Task<Void> uploadTask = this.firestore.collection("users")
                                .document(user.getUid())
                                .collection("logs")
                                .document(filename)
                                .set(log);

                        // Failures are caught per file, so one unreadable file does not stop the
                        // rest from uploading.
                        uploadTask.addOnSuccessListener(new FirestoreWriteSuccessLogger(this, filename));

                        final FirestoreLogErrorHandler writeFailureHandler = new FirestoreLogErrorHandler(this);
                        uploadTask.addOnFailureListener(TaskExecutors.MAIN_THREAD, writeFailureHandler);

                    } catch (Exception e) {
                        // FileNotFoundException or IOException
                        Log.d("Firestore Manager", String.format("%s: input transfer overflow", filename));
                    }
                }

                // A fresh listener's first snapshot reports every existing document as ADDED, so
                // clearing here lets pending be rebuilt from the full collection, including the
                // new uploads.
                this.pending.clear();

                // re-add the log listener
                this.logListener = this.firestore.collection("users")
                    .document(this.user.getUid())
                    .collection("logs")
                    .addSnapshotListener(this);

                // asynchronously load the current log into the tracker
                new LogLoadTask().execute(new Integer[]{Integer.valueOf(2)});

            } else {
                // asynchronously load the current log into the tracker
                new LogLoadTask().execute(new Integer[]{Integer.valueOf(2)});
            }
        }
    }

    /**
     * Empty; nothing in this class runs code here.
     */
    public void onSyncComplete()
    {

    }

    /* ************************** LogLoadTask Inner Classes **************************/
    public class LogLoadTask extends AsyncTask {

        /**
         * Storage mode taken from the first parameter: above 0 reads from Firestore, otherwise
         * from local files; the value is saved as pref_useCloud afterwards.
         */
        public int mode;

        @Override
        public void onPreExecute() {}

        @Override
        public Object doInBackground(Object[] params) {

            ObjectArray value;
            // Parameters must be an Integer array, e.g. execute(new Integer[]{2}) gives mode 2, a
            // Firestore read, and pref_useCloud 2.
            this.mode = ((Integer[])params)[0];

            Date now = new Date();
            // Only the log file named for the current date is loaded.
            String filename = TrackLogManager.fileNameFor(now);

            if (this.mode > 0) {
                // attempt to preload the log corresponding to this launch into the tracker
                value = (ObjectArray) FirestoreManager.this.getItem(filename);

            } else {
                // attempt to load the locally stored log corresponding to this launch into the tracker
                value = (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, filename);
            }

            return value;
        }

        @Override
        public void onPostExecute(Object param) {

            ObjectArray value = (ObjectArray)param;

            // Marks the store ready only for cloud modes; in local mode the cloud names collected
            // in pending are dropped.
            FirestoreManager.this.ready = this.mode > 0;
            if (!FirestoreManager.this.ready)
                FirestoreManager.this.pending.clear();

            Prefs.storeInt("pref_useCloud", this.mode);

            // A null value (no log for today, or a failed read) leaves the tracker's existing log
            // and start time in place.
            if (value != null) {
                // found a log corresponding to the current date and requested storage, initialize the tracker
                LocationTracker tracker = LocationTracker.getInstance();
                tracker.trackLog = value;
                tracker.trackStart = new Date();
            }

            // initialize the tracker even if no log was found
            LocationTracker.getInstance().resumeLoggingIfEnabled();
            TappedApp.toggleSpinner(null);
        }
    }
}
