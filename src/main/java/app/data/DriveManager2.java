package app.data;

import app.plist.ObjectArray;
import app.plist.Value;
import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertController;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.welriria.app.TappedApp;

import app.base.BaseActivity;
import app.drawable.DrawableResources;

import d.b.k.k_2;

import app.sync.n;
import e.f.a.a.c.e.e.d.o;
import e.f.a.a.e.u.f_2;
import e.f.a.a.n.g_2;
import e.f.a.a.n.i_2;
import e.f.b.b.a.a;
import e.f.c.a.e_2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Synchronizes tracking logs with Google Drive when the user enables cloud storage.
 */

public class DriveManager2 extends SyncStore {
    // Constant
    private static final int REQUEST_CODE_SIGN_IN = 103;
    /**
     * Must differ from REQUEST_CODE_SIGN_IN so the activity result for the Drive consent screen
     * can be told apart from the sign-in result.
     */
    private static final int REQUEST_CODE_ACCESS = 104;

    // Singleton
    public static DriveManager2 shared = new DriveManager2();

    // Op Vars
    public e.f.a.a.c.e.e.b signInClient;
    /**
     * Null means not signed in; reload branches on it, and DriveSignOutListener resets it to null.
     */
    public GoogleSignInAccount account;
    /**
     * Only syncTrackingLogs assigns this, so every Drive call below depends on it having run
     * first.
     */
    public a driveService;
    /**
     * Maps each remote log name to the id that getItem, setItem and removeItem pass to Drive; only
     * loadRemoteFiles rebuilds it, always together with pending.
     */
    public final HashMap<String,String> fileIds = new HashMap<>();
    /**
     * Starts at the epoch so the first network-on broadcast always passes the one-minute cooldown.
     */
    public Date lastSyncTime = new Date(0);

    // Executor
    public final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Runs when the shared instance is created, so TappedApp.mainActivity must already be set. An
     * account that is already signed in starts a sync right away.
     */
    public DriveManager2() {
        try {
            dirty = true;
            account = o.a(TappedApp.mainActivity).b();
            if (account != null) {
                syncTrackingLogs();
            }

            GoogleSignInOptions.a builder = new GoogleSignInOptions.a(GoogleSignInOptions.q);
            builder.a.add(GoogleSignInOptions.l);
            Scope scope = new Scope(1, "https://www.googleapis.com/auth/drive.appdata");
            Scope[] extraScopes = new Scope[0];
            builder.a.add(scope);
            builder.a.addAll(Arrays.asList(extraScopes));
            GoogleSignInOptions googleSignInOptions = builder.a();
            BaseActivity activity = TappedApp.mainActivity;
            n.a(googleSignInOptions);
            signInClient = new e.f.a.a.c.e.e.b(activity, googleSignInOptions);
        }
        catch (Exception e) {
            // Failures are only logged, so the network receiver below is still registered even if
            // sign-in setup fails.
            Log.e("DriveNManager", "exception", e);
        }

        // Resync when the network comes back
        IntentFilter filter = new IntentFilter(".networkOn");
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent){
                String action = intent.getAction();
                if (".networkOn".equals(action)) {
                    // Cooldown period - Limit sync operations to one minute
                    if (System.currentTimeMillis() > lastSyncTime.getTime() + (60 * 1000)) {
                        loadRemoteFiles();
                    }
                }
            }
        };
        // Registered once for the life of the singleton and never unregistered.
        TappedApp.localBroadcastManager.registerReceiver(r, filter);
    }

    /**
     * Requires account to be non-null. Builds the credential and Drive service for that account,
     * then lists files once to confirm access before loadRemoteFiles does the real listing.
     */
    public void syncTrackingLogs() {
        // Start the UI
        TappedApp.toggleSpinner("Updating Tracking Logs…");

        // Use the authenticated account to sign in to the Drive service.
        BaseActivity c = TappedApp.mainActivity;
        // Keep this scope in step with the one requested at sign-in in the constructor.
        Collection<String> driveScopes = Collections.singleton("https://www.googleapis.com/auth/drive.appdata");

        f_2.a(driveScopes != null && driveScopes.iterator().hasNext());
        String scopesStr = "oauth2: "+new e_2(String.valueOf(' ')).a(driveScopes);
        e.f.b.a.a.c.a.a.a.a credential = new e.f.b.a.a.c.a.a.a.a(c, scopesStr);
        String email = this.account.d;
        String name = null;
        Account account2;
        // A null email leaves the credential with a null account name.
        if (email != null) {
            account2 = new Account(email, "com.google");
        } else {
            account2 = null;
        }
        if (account2 != null) {
            name = account2.name;
        }
        credential.c = name;
        a.a_2 builder = new a.a_2(new e.f.b.a.b.d0.e_2(), new e.f.b.a.c.j.a(), credential);
        builder.h = "Google Drive";
        driveService = new a(builder);

        // Query the Drive API for the file list
        g_2<e.f.b.b.a.c.b> task = f_2.a(executor, () -> {
            a.b drive = driveService.b();
            e.f.b.a.a.f.c_2 query = drive.new d_2();
            drive.this$0.a(query);
            return (e.f.b.b.a.c.b) query.b();
        });
        task.a(i_2.a, (e.f.a.a.n.e_2<e.f.b.b.a.c.b>) result -> {
            loadRemoteFiles();
        });
        task.a(i_2.a, (e.f.a.a.n.d_2) e -> {
            boolean handled = false;
            // When the user must grant access, its intent is launched under REQUEST_CODE_ACCESS
            // and the spinner stays up.
            if (e instanceof e.f.b.a.a.c.a.a.a.d_2) {
                Intent intent = ((e.f.b.a.a.c.a.a.a.d_2) e).getCause().a;
                if (intent != null) {
                    intent = new Intent(intent);
                }
                TappedApp.mainActivity.startActivityForResult(intent, REQUEST_CODE_ACCESS);
                handled = true;
            }
            // Every other failure hides the spinner so the UI is not left blocked.
            if (!handled) {
                Log.e("Drive Manager", "Unable to query files.", e);
                TappedApp.toggleSpinner(null);
            }
        });
    }

    public final void startSignInActivity() {
        TappedApp.mainActivity.startActivityForResult(signInClient.c(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * On success, stores the account and starts a sync; a failure is only logged.
     */
    public void handleSignInResult(Intent result) {
        g_2<GoogleSignInAccount> task = n.a(result);
        task.a((e.f.a.a.n.e_2<GoogleSignInAccount>) googleSignInAccount -> {
            account = googleSignInAccount;
            syncTrackingLogs();
        });
        task.a(i_2.a, (e.f.a.a.n.d_2) e -> {
            Log.e("Drive Manager", "Unable to sign in.", e);
        });
    }

    /**
     * Replaces pending and fileIds with the current remote listing. The first time after ready is
     * false, it chooses between an upload and a load.
     */
    public final void loadRemoteFiles() {
        g_2<e.f.b.b.a.c.b> task = f_2.a(executor, () -> {
            a.b drive = driveService.b();
            e.f.b.a.a.f.c_2 query = drive.new d_2();
            drive.this$0.a(query);
            return (e.f.b.b.a.c.b) query.b();
        });
        task.a(i_2.a, (e.f.a.a.n.e_2<e.f.b.b.a.c.b>) result -> {
            // Both collections are cleared before refilling, so remotely deleted files drop out
            // and the two stay in step.
            pending.clear();
            fileIds.clear();
            for (e.f.b.b.a.c.a field : result.d) {
                // Names that parseFileDate rejects are skipped, so other files in the app folder
                // are never treated as logs.
                if (TrackLogManager.parseFileDate(field.e) != null) {
                    pending.add(field.e);
                    fileIds.put(field.e,field.d);
                }
            }

            lastSyncTime = new Date();
            // Once LoadTask has set ready, later listings only refresh pending and fileIds.
            if (!ready) {
                // startupFlag is set when the user picks Drive in the first-run dialog. Local logs
                // are uploaded once before loading, and the flag is cleared so this does not
                // repeat.
                if (TappedApp.startupFlag) {
                    TappedApp.startupFlag = false;
                    TappedApp.toggleSpinner("Updating Tracking Logs…");
                    (new UploadTask()).execute(new ArrayList[0]);
                } else {
                    (new LoadTask()).execute(new Integer[]{1});
                }

            }
        });
        // lastSyncTime is left unchanged, so the next network-on broadcast retries right away.
        task.a(i_2.a, (e.f.a.a.n.d_2) e -> {
            Log.e("Drive Manager", "Unable to query files.", e);
        });
    }

    @Override
    public void reload() {
        // Any value other than 1 is treated as local storage.
        int value = Prefs.getIntValue("pref_useCloud");
        if (value == 1) {
            // If the account is already signed in, nothing is done here because the constructor
            // started the sync.
            if (account == null) {
                TappedApp.mainActivity.startActivityForResult(signInClient.c(), REQUEST_CODE_SIGN_IN);
            }
        } else if (account != null) {
            // Cloud storage is off but an account is still signed in: DownloadTask copies remote
            // logs locally and then signs out.
            TappedApp.toggleSpinner("Updating Tracking Logs…");
            (new DownloadTask()).execute(new ArrayList[0]);
        } else {
            // Either dialog button sets this flag, so the prompt appears only once.
            boolean bool = Prefs.getFlag("cloudFirstRun");
            if (bool) {
                TappedApp.mainActivity.setSeasonConfig(0);
            } else {
                String message, title;
                // The wording depends on whether local logs already exist.
                if (TrackLogManager.listLogFiles().size() > 0) {
                    title = "Google Drive Storage is Available";
                    message = "Should Tracking Logs be moved to Google Drive and made available on all your Android devices?";
                } else {
                    title = "Choose Storage Option";
                    message = "Should Tracking Logs be stored on Google Drive and made available on all your Android devices?";
                }
                k_2.a builder = new k_2.a(TappedApp.mainActivity);
                AlertController.b params = builder.a;
                params.f = title;
                params.h = message;
                params.r = false;
                params.c = DrawableResources.ic_dialog_alert;
                params.i = "Use Google Drive";
                params.k = new UseDriveClickListener(this);
                params.l = "Local Only";
                params.n = new LocalOnlyClickListener(this);
                builder.a().show();
            }
        }
    }

    static public void launchSignIn(DriveManager2 dm) {
        dm.startSignInActivity();
    }

    public static Executor getExecutor(DriveManager2 dm) {
        return dm.executor;
    }

    /**
     * Falls back to the same season config (0) used after choosing local only and after sign-out.
     */
    public void showDriveUnavailable() {
        TappedApp.showAlert(0, "Unable to Connect with Google Drive", "Logs will be stored locally.");
        TappedApp.mainActivity.setSeasonConfig(0);
    }

    /**
     * Runs asynchronously and relists afterward so pending and fileIds drop the removed name.
     */
    @Override
    public void removeItem(String name) {
        String fid = fileIds.get(name);

        g_2<Void> task = f_2.a(executor, () -> {
            a.b drive = driveService.b();
            e.f.b.a.a.f.c_2 delete = drive.new b_2(fid);
            drive.this$0.a(delete);
            delete.b();
            return null;
        });
        task.a(i_2.a, (e.f.a.a.n.e_2<Void>) result -> {
            loadRemoteFiles();
        });
        task.a(i_2.a, (e.f.a.a.n.d_2) e -> {
            Log.e("Drive Manager", "delete file.", e);
        });
    }

    /**
     * Returns null when the name has no id in fileIds or the read fails; errors are logged, not
     * thrown.
     */
    @Override
    public <X extends Value>X getItem(String name) {
        X dict = null;
        String fid = fileIds.get(name);
        if (fid != null) {
            try {
                g_2<Value> task = f_2.a(executor, () -> {
                    a.b drive = driveService.b();
                    e.f.b.a.a.f.c_2 query = drive.new c_2(fid);
                    drive.this$0.a(query);

                    // try-with-resources closes the download stream even if parsing throws.
                    try (InputStream stream = query.c().b()) {
                        return Value.parse(stream);
                    }
                });
                f_2.a(task);
                // noinspection unchecked
                dict = (X) task.b();
            }
            catch (Exception e) {
                Log.e("Drive Manager", "Error reading plist: "+e.getMessage());
            }
        }

        return dict;
    }

    /**
     * Creates a new file when the name has no id yet, otherwise updates the existing one in place.
     */
    @Override
    public void setItem(Value v, String name) {
        String fid = fileIds.get(name);

        if (fid == null) {
            g_2<String> task = f_2.a(executor, () -> {
                e.f.b.a.b.c_2 data = new e.f.b.a.b.c_2("text/plain", v.toBinary());
                e.f.b.b.a.c.a file = new e.f.b.b.a.c.a();
                file.e = name;
                a.b drive = driveService.b();
                e.f.b.a.a.f.c_2 create = drive.new a_2(file, data);
                drive.this$0.a(create);
                e.f.b.b.a.c.a result = (e.f.b.b.a.c.a) create.b();
                if (result == null) {
                    throw new IOException("Null result when requesting file creation.");
                }
                else {
                    return result.d;
                }
            });
            // The new id reaches fileIds only through this relisting, so a setItem for the same
            // name before it finishes takes the create path again.
            task.a(i_2.a, (e.f.a.a.n.e_2<String>) result -> {
                loadRemoteFiles();
            });
            task.a(i_2.a, (e.f.a.a.n.d_2) e -> {
                Log.e("Drive Manager", "Couldn't create file.", e);
            });
        }
        else {
            g_2<Void> task = f_2.a(executor, () -> {
                e.f.b.a.b.c_2 data = new e.f.b.a.b.c_2("text/plain", v.toBinary());
                e.f.b.b.a.c.a file = new e.f.b.b.a.c.a();
                file.e = name;
                a.b drive = driveService.b();
                e.f.b.a.a.f.c_2 update = drive.new e_2(fid, file, data);
                drive.this$0.a(update);
                update.b();
                return null;
            });
            // An update keeps the same name and id, so no relisting is needed.
            task.a(i_2.a, (e.f.a.a.n.e_2<Void>) result -> {
            });
            task.a(i_2.a, (e.f.a.a.n.d_2) e -> {
                Log.e("Drive Manager", "Couldn't create file.", e);
            });
        }
    }

    // Download the remote queue
    public class DownloadTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        public ArrayList<String> fileNames;

        @Override
        public void onPreExecute()
        {
            // Build a list of new items
            ArrayList<String> localPending = TrackLogManager.listLogFiles();
            fileNames = new ArrayList<>(DriveManager2.this.pending.size());
            for (String item : DriveManager2.this.pending) {
                // Only names absent locally are fetched, so existing local files are never
                // overwritten.
                if (localPending.indexOf(item) < 0) fileNames.add(item);
            }
        }

        @Override
        public Boolean doInBackground(ArrayList<String>[] params)
        {
            for (String name : fileNames) {
                String id = fileIds.get(name);

                try {
                    g_2<Void> task = f_2.a(getExecutor(DriveManager2.this), () -> {
                        a.b drive = driveService.b();
                        e.f.b.a.a.f.c_2 query = drive.new c_2(id);
                        drive.this$0.a(query);

                        try (InputStream inputStream = query.c().b()) {
                            File destination = new File(TappedApp.filesDir.getPath(), name);
                            try (OutputStream out = new FileOutputStream(destination))
                            {
                                byte[] buf = new byte[4096];
                                int bytesRead;
                                // Copies in chunks of up to 4096 bytes until read returns -1 at
                                // end of stream.
                                while ((bytesRead = inputStream.read(buf)) > 0) {
                                    out.write(buf, 0, bytesRead);
                                }
                            }
                            catch (IOException e) {
                              // A mid-copy error is logged and can leave a partial file; the loop
                              // goes on with the next name.
                              Log.e("Drive Manager", "Error while reading from the stream", e);
                            }
                        }
                        return null;
                    });
                    f_2.a(task);
                } catch (Exception e) {
                    // A failure on one file does not stop the remaining downloads.
                    Log.e("Drive Manager", "Error while running task", e);
                }
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            TappedApp.toggleSpinner(null);
            // DriveSignOutListener clears account and ready once sign-out completes.
            signInClient.d().a(TappedApp.mainActivity, new DriveSignOutListener(DriveManager2.this));
        }
    }

    // Upload to the Remote queue
    public class UploadTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        public ArrayList<String> pendingFiles;

        @Override
        public void onPreExecute() {
            // Build a list of new items
            pendingFiles = TrackLogManager.listLogFiles();
            for (String item : pending) {
                int index = pendingFiles.indexOf(item);
                if(index >=0) pendingFiles.remove(index);
            }
        }

        @Override
        public Boolean doInBackground(ArrayList<String>[] params) {
            for (String name : pendingFiles) {
                // Uploads are queued without waiting for them. The executor is single-threaded, so
                // the getItem from the following LoadTask runs after them, in order.
                g_2<String> task = f_2.a(getExecutor(DriveManager2.this), () -> {
                    File local = new File(TappedApp.filesDir.getPath(), name);
                    // The whole file is read into memory at its current length; readFully throws
                    // if the file shrinks, and that upload then reaches the failure listener.
                    byte[] data = new byte[(int)local.length()];
                    try(FileInputStream fis = new FileInputStream(local);
                        BufferedInputStream is = new BufferedInputStream(fis);
                        DataInputStream dis = new DataInputStream(is))
                    {
                        dis.readFully(data);
                    }

                    e.f.b.a.b.c_2 content = new e.f.b.a.b.c_2("text/plain", data);
                    e.f.b.b.a.c.a file = new e.f.b.b.a.c.a();
                    file.e = name;
                    a.b drive = driveService.b();
                    e.f.b.a.a.f.c_2 create = drive.new a_2(file, content);
                    drive.this$0.a(create);
                    e.f.b.b.a.c.a result = (e.f.b.b.a.c.a) create.b();
                    if (result == null) {
                        throw new IOException("Null result when requesting file creation.");
                    } else {
                        return result.d;
                    }
                });
                // A successful upload does not update fileIds until the next listing.
                task.a(i_2.a, (e.f.a.a.n.e_2<String>) result -> {
                });
                task.a(i_2.a, (e.f.a.a.n.d_2) e -> {
                    Log.e("Drive Manager", "Couldn't create file.", e);
                });
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            (new LoadTask()).execute(new Integer[] { 1 });
        }
    }

    /**
     * params[0] > 0 loads today's log from Drive, otherwise from filesDir; the same value is then
     * stored as pref_useCloud.
     */
    public class LoadTask extends AsyncTask<Integer, Void, ObjectArray> {
        public int cloud;

        @Override
        public void onPreExecute() {}

        @Override
        public ObjectArray doInBackground(Integer[] params) {
            cloud = params[0];
            String filename = TrackLogManager.fileNameFor(new Date());
            ObjectArray result = (cloud > 0) ?
                    DriveManager2.this.getItem(filename) :
                    (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, filename);
            return result;
        }

        @Override
        public void onPostExecute(ObjectArray result) {
            // ready becomes true only for cloud loads, which stops loadRemoteFiles from starting
            // another upload or load.
            ready = cloud > 0;
            Prefs.storeInt("pref_useCloud", cloud);

            // A null result keeps the current track log, but logging still resumes.
            if (result != null) {
                LocationTracker tracker = LocationTracker.getInstance();
                tracker.trackLog = result;
                tracker.trackStart = new Date();
            }

            LocationTracker.getInstance().resumeLoggingIfEnabled();
            TappedApp.toggleSpinner(null);
        }
    }
}
