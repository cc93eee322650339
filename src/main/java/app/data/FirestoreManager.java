package app.data;

import app.plist.ObjectArray;
import app.plist.Value;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertController;

import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.welriria.app.TappedApp;

import com.welriria.R;

import d.x.v;

import e.d.a.a.c_2;
import e.d.a.a.q.a.b;
import e.f.a.a.e.u.f_2;
import e.f.a.a.n.g_2;
import e.f.a.a.n.i_2;
import e.f.d.d_2;
import e.f.d.m.p;
import e.f.d.q.h_2;
import e.f.d.q.j_2;
import e.f.d.q.m;
import e.f.d.q.m0.u;
import e.f.d.q.n;
import e.f.d.q.t;
import e.f.d.q.z;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirestoreManager extends SyncStore implements FirebaseAuth.a, j_2 {

    public final m firestore;
    public final FirebaseAuth auth;

    public p user;
    public t logListener;

    /**
     * Built eagerly when the class loads; the constructor throws IllegalStateException unless
     * FirebaseApp was initialized first.
     */
    public static FirestoreManager instance = new FirestoreManager();

    public FirestoreManager() {

        d_2 firebaseApp = d_2.e();
        if (firebaseApp == null) {
            throw new IllegalStateException("You must call FirebaseApp.initializeApp first.");
        }
        f_2.a((Object) firebaseApp, (Object) "Provided FirebaseApp must not be null.");
        firebaseApp.a();
        e.f.d.q.p firestoreProvider = firebaseApp.d.a(e.f.d.q.p.class);
        f_2.a((Object) firestoreProvider, (Object) "Firestore component is not present.");

        this.firestore = firestoreProvider.a("(default)");
        this.auth = FirebaseAuth.getInstance();

        try {
            this.auth.a(this);

        } catch (Exception e) {
            // a failed listener registration is ignored
        }
    }

    public final void attachLogListener() {

        p new_user = FirebaseAuth.getInstance().b();

        // Detach the previous user's listener before swapping users, so at most one listener
        // watches the logs collection.
        if (this.user != null)
            ((e.f.d.q.h0.h0) this.logListener).a();

        this.user = new_user;

        if (this.user != null) {

            // Logs are documents under users/{this.user.y()}/logs, keyed by log file name.
            this.logListener = this.firestore.a("users")
                .a(this.user.y())
                .a("logs")
                .a(this);

            // LogLoadTask.onPostExecute hides this spinner once the first snapshot has been
            // handled.
            TappedApp.toggleSpinner("Updating Tracking Logs…");
        }
    }

    @Override // SyncStore
    public void reload() {

        // 2 is the cloud mode LogLoadTask stores in pref_useCloud; any other value is treated as
        // local.
        if (Prefs.getIntValue("pref_useCloud") == 2) {

            // user preference is cloud storage, so attach snapshot listener (creating sign in, if necessary)
            if (this.user == null) {
                this.launchAuthUi();

            } else {

                // Detach before re-adding so repeated reloads don't stack listeners.
                if (this.logListener != null)
                    ((e.f.d.q.h0.h0) this.logListener).a();

                this.logListener = this.firestore.a("users")
                        .a(this.user.y())
                        .a("logs")
                        .a(this);
            }

        } else {

            // user preference is local storage
            if (this.user != null) {

                // fetch tracking logs that don't already have a local copy
                TappedApp.toggleSpinner("Updating Tracking Logs…");

                // pending holds names the snapshot listener saw in Firestore; only those with no
                // local copy are fetched.
                ArrayList<String> logFiles = TrackLogManager.listLogFiles();
                ArrayList<String> pendingClone = new ArrayList<>(this.pending.size());

                for (String filename : this.pending) {

                    if (logFiles.indexOf(filename) < 0)
                        pendingClone.add(filename);
                }

                for (String filename : pendingClone) {

                    // asynchronous file fetch from Firestore (via callback handlers)
                    h_2 docRef = this.firestore
                                                .a("users")
                                                .a(user.y())
                                                .a("logs")
                                                .a(filename);

                    final g_2<e.f.d.q.i_2> snapshotTask = docRef.a();

                    final FileWriteCallback writeCallback = new FileWriteCallback(this, filename);
                    snapshotTask.a(writeCallback);

                    final FirestoreLogFailureHandler logFailureHandler = new FirestoreLogFailureHandler(this);
                    ((e.f.a.a.n.d0) snapshotTask).a(i_2.a, logFailureHandler);
                }

                // The fetches queued above are still in flight; hiding the spinner here does not
                // wait for them.
                TappedApp.toggleSpinner(null);

                c_2.c()
                        .a(TappedApp.mainActivity).a(new CloudSuccessListener(this));

            } else if (Prefs.getFlag("cloudFirstRun")) {

                // Once the first-run choice has been made, skip the prompt and fall back to local
                // storage.
                TappedApp.mainActivity.setSeasonConfig(0);

            } else {

                // Wording depends on whether local logs exist: they would be moved rather than
                // started fresh.
                boolean has_logs = (TrackLogManager.listLogFiles().size() > 0);
                String title = has_logs
                                ? "Google Firestore Storage is Available"
                                : "Choose Storage Option";

                String message = has_logs
                                ? "Should Tracking Logs be moved to Google Firestore and made available on all your Android devices?"
                                : "Should Tracking Logs be stored on Google Firestore and made available on all your Android devices?";

                d.b.k.k_2.a builder = new d.b.k.k_2.a(TappedApp.mainActivity);
                AlertController.b ptr = builder.a;

                ptr.f = title;
                ptr.r = false;
                ptr.c = R.drawable.ic_dialog_alert;
                ptr.i = "Use Firestore";
                ptr.k = new FirstRunAcceptListener(this);
                ptr.l = "Local Only";
                ptr.n = new FirstRunDismissListener(this);

                ptr.h = message;

                d.b.k.k_2 dialog = builder.a();
                dialog.show();
            }
        }
    }

    /**
     * Blocks until the fetch completes, so it must run off the main thread; LogLoadTask calls it
     * from doInBackground. Returns null for a missing document or any read failure. this.user must
     * be set, because the path is built outside the try.
     */
    @Override // SyncStore
    public <X extends Value> X getItem(String filename) {

        h_2 docRef = this.firestore.a("users")
                .a(this.user.y())
                .a("logs")
                .a(filename);

        X value = null;

        final g_2<e.f.d.q.i_2> snapshotTask = docRef.a();

        try {
            // synchronous file fetch from Firestore
            f_2.a(snapshotTask);
            e.f.d.q.i_2 doc = snapshotTask.b();

            Map<String, Object> log = doc.b();

            // A missing document gives a null map, and value stays null.
            if (log != null) {
                // The blob lives under the "bytes" field, the same key setItem and the startup
                // upload write.
                e.f.d.q.a blob = (e.f.d.q.a) log.get("bytes");
                byte[] bytes = blob.a_4.e();

                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                value = (X) Value.parse(bis);
            }

        } catch (Exception ex) {
            Log.e("Firestore Manager", String.format("%s read failed!", filename));
        }

        return value;
    }

    /**
     * Upload is fire-and-forget: the result is only logged and never reaches the caller. Any
     * exception, including a null user, is caught and logged.
     */
    @Override // SyncStore
    public void setItem(Value value, String filename) {

        try {
            Map<String, Object> log = new HashMap<>();

            byte[] bytes = value.toBinary();
            e.f.d.q.a blob = e.f.d.q.a.a(bytes);

            log.put("bytes", blob);

            h_2 docRef = this.firestore.a("users")
                    .a(this.user.y())
                    .a("logs")
                    .a(filename);

            // asynchronous file upload to Firestore
            g_2<Void> uploadTask = docRef.a(log);

            uploadTask.a(new e.f.a.a.n.e_2() {
                @Override
                public void a(Object o) {
                    Void ignored = (Void)o;
                    Log.d("Firestore Manager", "Log successfully written!");
                }
            });

            final e.f.a.a.n.d_2 writeFailureHandler = new e.f.a.a.n.d_2() {
                @Override
                public void a(Exception e) {
                    Log.w("Firestore Manager", "Error writing log", e);
                }
            };
            ((e.f.a.a.n.d0) uploadTask).a(i_2.a, writeFailureHandler);

        } catch (Exception ex) {
            Log.e("Firestore Manager", String.format("%s write failed!", filename));
        }
    }

    /**
     * Like setItem, outcome is only logged; unlike it, there is no try, so a null user throws out
     * of this method.
     */
    @Override // SyncStore
    public void removeItem(String filename) {

        h_2 docRef = this.firestore.a("users")
            .a(this.user.y())
            .a("logs")
            .a(filename);

        // queue a delete mutation for the document on the Firestore client
        e.f.d.q.h0.b0 client = docRef.b.h;
        List mutations = Collections.singletonList(new e.f.d.q.j0.p.b(docRef.a, e.f.d.q.j0.p.k_2.c));
        client.b();
        e.f.a.a.n.h_2 taskSource = new e.f.a.a.n.h_2<>();
        client.c.a(new e.f.d.q.h0.t(client, mutations, taskSource));

        g_2 deleteTask = taskSource.a.a(e.f.d.q.m0.m.b, u.b);
        ((e.f.a.a.n.d0) deleteTask).a(i_2.a, new e.f.a.a.n.e_2() {
            @Override
            public void a(Object o) {
                Void ignored = (Void)o;
                Log.d("Firestore Manager", "Log successfully deleted!");
            }
        });
        final e.f.a.a.n.d_2 failureHandler = new e.f.a.a.n.d_2() {
            @Override
            public void a(Exception e) {
                Log.w("Firestore Manager", "Error deleting log", e);
            }
        };
        ((e.f.a.a.n.d0) deleteTask).a(i_2.a, failureHandler);
    }

    public void showStorageFallback() {

        // Switches to local mode 0 after telling the user.
        TappedApp.showAlert(0, "Unable to Use Google Firestore", "Logs will be stored locally.");
        TappedApp.mainActivity.setSeasonConfig(0);
    }

    public static void startSignIn(FirestoreManager fman) { fman.launchAuthUi(); }
    /**
     * Signs the user in if needed; otherwise attaches the logs listener directly.
     */
    public final void launchAuthUi() {

        final FirebaseAuth auth = FirebaseAuth.getInstance();

        if (auth.b() == null) {
            // the user is not signed in -- start the login flow
            final List<c_2.d_2> list = Arrays.asList(
                    new c_2.d_2.c_3().a(),
                    new c_2.d_2.d_3().a()
            );
            d.l.a.d_2 activity = TappedApp.mainActivity;

            c_2 authUi = c_2.c();
            c_2.e_2 builder = authUi.a();
            builder.b = R.drawable.logo;

            // the theme must be a style resource
            int theme = R.style.ActionBar;
            d_2 themeApp = authUi.a_4;
            themeApp.a();
            Context themeContext = themeApp.a;
            Object[] formatArgs = new Object[0];
            try {
                // An unknown id throws NotFoundException and is reported the same way as a
                // non-style id, as IllegalArgumentException.
                if (!"style".equals(themeContext.getResources().getResourceTypeName(theme))) {
                    String message = String.format("theme identifier is unknown or not a style definition", formatArgs);
                    throw new IllegalArgumentException(message);
                }
            } catch (Resources.NotFoundException e) {
                String message = String.format("theme identifier is unknown or not a style definition", formatArgs);
                throw new IllegalArgumentException(message);
            }
            builder.c = theme;

            v.a(list, "idpConfigs cannot be null", new Object[0]);
            // A single anonymous provider is rejected; at least one real sign-in method is
            // required.
            if (list.size() == 1 && list.get(0).a_4.equals("anonymous")) {
                throw new IllegalStateException("Sign in as guest cannot be the only sign in method. In this case, sign the user in anonymously your self; no UI is needed.");
            }
            builder.a.clear();
            for (c_2.d_2 config : list) {
                // Duplicates are detected through the config's equals, and the second copy throws.
                if (builder.a.contains(config)) {
                    String message = "Each provider can only be set once. " + config.a_4 + " was set twice.";
                    throw new IllegalArgumentException(message);
                }
                builder.a.add(config);
            }
            if (builder.a.isEmpty()) {
                builder.a.add(new c_2.d_2.c_3().a());
            }

            d_2 contextApp = authUi.a_4;
            contextApp.a();
            Context context = contextApp.a;
            d_2 nameApp = authUi.a_4;
            nameApp.a();
            String appName = nameApp.b_3;

            // The sign-in result comes back to mainActivity's onActivityResult with request code
            // 111.
            activity.startActivityForResult(
                    KickoffActivity.a(context, new b(appName, builder.a, builder.c, builder.b, builder.d,
                            builder.e_4, builder.g, builder.h, builder.l, builder.f, builder.k, builder.i)),
                    111);
        } else {
            // the user is already signed in -- attach snapshot listener
            this.attachLogListener();
        }
    }

    /* ************************** j_2 Members **************************/
    @Override
    public void a(Object obj, n error) {

        // Snapshot callback for the logs collection. On error, pending and ready are left
        // untouched.
        final z value = (z)obj;

        if (error != null) {
            Log.w("Firestore Manager", "Listen failed.", error);
            return;
        }

        for (e.f.d.q.c_2 change : value.a()) {

            String path = change.a().c();

            // Only document ids that parse as log names are tracked.
            if (TrackLogManager.parseLogName(path) != null) {

                // Change ordinal 0 adds the name to pending and ordinal 2 removes it; any other
                // ordinal leaves pending unchanged.
                switch (change.a.ordinal()) {
                    case 0:
                        this.pending.add(path);
                        break;
                    case 2:
                        this.pending.remove(change.a().c());
                        break;
                }
            }
        }

        // Until a LogLoadTask finishes in cloud mode, every snapshot schedules another load of the
        // current log.
        if (!this.ready) {

            // startupFlag is consumed here, so the local-to-cloud upload runs at most once per
            // launch.
            if (TappedApp.startupFlag) {
                // reset the startup flag and upload local logs that are not yet in Firestore
                TappedApp.startupFlag = false;
                // spawn spinner while waiting for synchronization
                TappedApp.toggleSpinner("Updating Tracking Logs…");

                ArrayList<String> logFiles = TrackLogManager.listLogFiles();

                // Drop every local file already listed in Firestore, so only the remainder is
                // uploaded: local [a, b, c] with pending [b] uploads a and c.
                for (String filename : this.pending) {

                    int index = logFiles.indexOf(filename);
                    if (index >= 0)
                        logFiles.remove(index);
                }

                ((e.f.d.q.h0.h0) this.logListener).a();

                // asynchronous file write to Firestore
                for (String filename : logFiles) {

                    try {
                        File file = new File(TappedApp.filesDir.getPath(), filename);
                        // readFully needs exactly file.length() bytes; a shorter read throws and
                        // lands in the catch, skipping only this file.
                        byte[] bytes = new byte[(int) file.length()];

                        FileInputStream fis = new FileInputStream(file);
                        BufferedInputStream bis = new BufferedInputStream(fis);
                        DataInputStream dis = new DataInputStream(bis);
                        dis.readFully(bytes);
                        dis.close();

                        Map<String, Object> log = new HashMap<>();
                        e.f.d.q.a blob = e.f.d.q.a.a(bytes);
                        log.put("bytes", blob);

                        g_2<Void> uploadTask = this.firestore.a("users")
                                .a(user.y())
                                .a("logs")
                                .a(filename)
                                .a(log);

                        uploadTask.a(new FirestoreWriteSuccessLogger(this, filename));

                        final FirestoreLogErrorHandler writeFailureHandler = new FirestoreLogErrorHandler(this);
                        ((e.f.a.a.n.d0) uploadTask).a(i_2.a, writeFailureHandler);

                    } catch (Exception e) {
                        // FileNotFoundException or IOException
                        Log.d("Firestore Manager", String.format("%s: input transfer overflow", filename));
                    }
                }

                // Clearing pending and re-attaching the listener makes the fresh first snapshot
                // rebuild pending from the server. startupFlag is already false then, so that
                // callback only loads the current log while ready is still false.
                this.pending.clear();

                // re-add the log listener
                this.logListener = this.firestore.a("users")
                    .a(this.user.y())
                    .a("logs")
                    .a(this);

                // asynchronously load the current log into the tracker
                new LogLoadTask().execute(new Integer[]{Integer.valueOf(2)});

            } else {
                // asynchronously load the current log into the tracker
                new LogLoadTask().execute(new Integer[]{Integer.valueOf(2)});
            }
        }
    }

    public void onSyncComplete()
    {

    }

    /* ************************** LogLoadTask Inner Classes **************************/
    public class LogLoadTask extends AsyncTask {

        public int mode;

        @Override
        public void onPreExecute() {}

        @Override
        public Object doInBackground(Object[] params) {

            ObjectArray value;
            // mode > 0 reads the current log from Firestore, otherwise from local files.
            this.mode = ((Integer[])params)[0];

            Date now = new Date();
            // Only the log for today's date is loaded.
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

            // ready is set only in cloud mode, which stops further snapshots from rescheduling
            // this load; local mode also drops pending.
            FirestoreManager.this.ready = this.mode > 0;
            if (!FirestoreManager.this.ready)
                FirestoreManager.this.pending.clear();

            // Persisting mode makes the next reload follow the storage that was just loaded.
            Prefs.storeInt("pref_useCloud", this.mode);

            if (value != null) {
                // found a log corresponding to the current date and requested storage, initialize the tracker
                LocationTracker tracker = LocationTracker.getInstance();
                // The tracker is initialized only when a log was found.
                tracker.log = value;
                tracker.loadTime = new Date();
            }

            // initialize the tracker even if no log was found
            LocationTracker.getInstance().resumeLoggingIfEnabled();
            TappedApp.toggleSpinner(null);
        }
    }
}
