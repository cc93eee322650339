/*
 * Keeps the app's tracking logs in step with Drive app-data storage through one shared manager.
 * The constructor restores the last signed-in account, builds the sign-in client and relists
 * remote files on a ".networkOn" broadcast. Sign-in leads to syncTrackingLogs, which builds
 * driveService and then calls loadRemoteFiles. That listing rebuilds pending and fileIds, which
 * getItem, setItem, removeItem and the three tasks depend on, and while not ready it starts
 * UploadTask or LoadTask. Every Drive request runs on one single-thread executor, so requests run
 * in the order queued, and listeners are posted back to the main thread.
 */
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.welriria.app.TappedApp;

import app.base.BaseActivity;
import app.drawable.DrawableResources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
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
    public static final int REQUEST_CODE_SIGN_IN = 103;
    /**
     * These request codes tag the sign-in and consent activities started here, so their results
     * can be told apart.
     */
    public static final int REQUEST_CODE_ACCESS = 104;

    // Singleton
    public static DriveManager2 shared = new DriveManager2();

    // Op Vars
    public GoogleSignInClient signInClient;
    /**
     * Null until a sign-in is restored or completes, and set back to null by DriveSignOutListener.
     * syncTrackingLogs reads its email, so it must be set before that call.
     */
    public GoogleSignInAccount account;
    /**
     * Assigned only in syncTrackingLogs. Every Drive request below dereferences it, so a sync must
     * have run first.
     */
    public Drive driveService;
    /**
     * Maps each listed log file name to its Drive file id. If a name is missing here, setItem
     * creates a new remote file instead of updating one.
     */
    public final HashMap<String,String> fileIds = new HashMap<>();
    /**
     * Starts at the epoch so the first network broadcast always passes the one-minute cooldown,
     * and is refreshed after each successful listing.
     */
    public Date lastSyncTime = new Date(0);

    // Executor
    public final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Runs when shared is initialised, so TappedApp.mainActivity must already exist for both the
     * account lookup and the sign-in client.
     */
    public DriveManager2() {
        try {
            // Sets the inherited SyncStore flags before any sync is started.
            dirty = true;
            requiresNetwork = true;
            // A previously signed-in account lets syncing start at once, without showing the
            // sign-in screen.
            account = GoogleSignIn.getLastSignedInAccount(TappedApp.mainActivity);
            if (account != null) {
                syncTrackingLogs();
            }

            // Requests the email and the drive.appdata scope. syncTrackingLogs uses the email to
            // pick the credential account and asks for the same scope, so the consent covers the
            // service calls.
            GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                    .build();
            BaseActivity activity = TappedApp.mainActivity;
            signInClient = GoogleSignIn.getClient(activity, googleSignInOptions);
        }
        catch (Exception e) {
            // On any failure signInClient may stay null. The network receiver below is still
            // registered.
            Log.e("DriveNManager", "exception", e);
        }

        // Resync when the network comes back
        IntentFilter filter = new IntentFilter(".networkOn");
        // Relists remote files whenever the app broadcasts the ".networkOn" action locally.
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive (Context context, Intent intent){
                String action = intent.getAction();
                if (".networkOn".equals(action)) {
                    // Cooldown period - Limit sync operations to one minute
                    if (System.currentTimeMillis() > lastSyncTime.getTime() + (60 * 1000)) {
                        // Relists only if more than 60,000 ms have passed since the last
                        // successful listing. For example, with lastSyncTime at 1,000,000 ms,
                        // broadcasts up to 1,060,000 ms are ignored.
                        loadRemoteFiles();
                    }
                }
            }
        };
        // Uses the app's local broadcast manager, so only in-process broadcasts reach this
        // receiver.
        TappedApp.localBroadcastManager.registerReceiver(r, filter);
    }

    /**
     * Requires account to be non-null. It builds the credential and the Drive service, then runs a
     * trial listing. On success it hands off to loadRemoteFiles, which lists again and does the
     * real work. The spinner shown here is cleared by a failure, or later by DownloadTask or
     * LoadTask.
     */
    public void syncTrackingLogs() {
        // Start the UI
        TappedApp.toggleSpinner("Updating Tracking Logs…");

        // Use the authenticated account to sign in to the Drive service.
        BaseActivity c = TappedApp.mainActivity;
        Collection<String> driveScopes = Collections.singleton("https://www.googleapis.com/auth/drive.appdata");
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(c, driveScopes);
        // A null email leaves name null, so the credential gets no selected account.
        String email = this.account.getEmail();
        String name = null;
        // The Account wrapper exists only to supply its name, which equals the email whenever an
        // email is present.
        Account account2;
        if (email != null) {
            account2 = new Account(email, "com.google");
        } else {
            account2 = null;
        }
        if (account2 != null) {
            name = account2.name;
        }
        credential.setSelectedAccountName(name);
        // The root URL comes from the resort data key "driveURL" rather than the library default.
        driveService = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setRootUrl(TappedApp.resort.resortData.getString("driveURL"))
                .setApplicationName("Google Drive").build();

        // Query the Drive API for the file list
        Task<FileList> task = Tasks.call(executor, () -> driveService.files().list().execute());
        // The result of this first listing is discarded. It only proves that the credential works
        // before loadRemoteFiles lists and processes the files.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
            loadRemoteFiles();
        });
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
            boolean handled = false;
            // A recoverable auth error carries a consent intent. It is launched with
            // REQUEST_CODE_ACCESS and the spinner is left showing.
            if (e instanceof UserRecoverableAuthIOException) {
                Intent intent = ((UserRecoverableAuthIOException) e).getIntent();
                if (intent != null) {
                    // Launches a copy of the library's intent rather than the original object.
                    intent = new Intent(intent);
                }
                TappedApp.mainActivity.startActivityForResult(intent, REQUEST_CODE_ACCESS);
                handled = true;
            }
            // Any other failure is logged and the spinner is hidden, and nothing retries
            // automatically.
            if (!handled) {
                Log.e("Drive Manager", "Unable to query files.", e);
                TappedApp.toggleSpinner(null);
            }
        });
    }

    /**
     * Needs signInClient from the constructor. The activity result it starts carries the intent
     * that handleSignInResult parses.
     */
    public final void startSignInActivity() {
        TappedApp.mainActivity.startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * On success it stores the new account and starts syncTrackingLogs. On failure it only logs,
     * leaving account unchanged.
     */
    public void handleSignInResult(Intent result) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
        task.addOnSuccessListener(googleSignInAccount -> {
            account = googleSignInAccount;
            syncTrackingLogs();
        });
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
            Log.e("Drive Manager", "Unable to sign in.", e);
        });
    }

    /**
     * Lists remote files on the executor. Because that executor is single-threaded, a listing
     * queued behind uploads or a delete sees their results.
     */
    public final void loadRemoteFiles() {
        Task<FileList> task = Tasks.call(executor, () -> driveService.files().list().execute());
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
            // Both collections are cleared first, so files deleted remotely drop out of pending
            // and fileIds together.
            pending.clear();
            fileIds.clear();
            for (com.google.api.services.drive.model.File field : result.getFiles()) {
                // Only names that parseFileDate accepts count as tracking logs. Any other file in
                // the app folder is ignored.
                if (TrackLogManager.parseFileDate(field.getName()) != null) {
                    pending.add(field.getName());
                    fileIds.put(field.getName(),field.getId());
                }
            }

            // Recorded for the one-minute cooldown in the network receiver.
            lastSyncTime = new Date();
            // Once ready, a listing only refreshes the name and id state. Before that, startupFlag
            // (set by UseDriveClickListener) sends local logs up first and is cleared, so the
            // relisting after UploadTask falls to LoadTask with 1, meaning load from the cloud.
            if (!ready) {
                if (TappedApp.startupFlag) {
                    TappedApp.startupFlag = false;
                    TappedApp.toggleSpinner("Updating Tracking Logs…");
                    (new UploadTask()).execute(new ArrayList[0]);
                } else {
                    (new LoadTask()).execute(new Integer[]{1});
                }

            }
        });
        // A failed listing leaves the previous pending and fileIds untouched and only hides the
        // spinner.
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
            Log.e("Drive Manager", "Unable to query files.", e);
            TappedApp.toggleSpinner(null);
        });
    }

    /**
     * With pref_useCloud at 1, it prompts sign-in only when there is no account. With the pref off
     * but still signed in, it pulls remote logs down and then signs out. With no account, it
     * either applies local config, if the choice was already made, or asks the user.
     */
    @Override
    public void reload() {
        int value = Prefs.getIntValue("pref_useCloud");
        if (value == 1) {
            if (account == null) {
                TappedApp.mainActivity.startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
            }
        } else if (account != null) {
            // DownloadTask copies the remote-only logs into local storage and then signs out
            // through DriveSignOutListener.
            TappedApp.toggleSpinner("Updating Tracking Logs…");
            (new DownloadTask()).execute(new ArrayList[0]);
        } else {
            // cloudFirstRun is set by both dialog buttons, so the dialog appears only until the
            // user picks once.
            boolean bool = Prefs.getFlag("cloudFirstRun");
            if (bool) {
                TappedApp.mainActivity.setSeasonConfig(0);
            } else {
                String message, title;
                // The wording depends on local logs: existing ones would be "moved", and with none
                // they would be "stored".
                if (TrackLogManager.listLogFiles().size() > 0) {
                    title = "Google Drive Storage is Available";
                    message = "Should Tracking Logs be moved to Google Drive and made available on all your Android devices?";
                } else {
                    title = "Choose Storage Option";
                    message = "Should Tracking Logs be stored on Google Drive and made available on all your Android devices?";
                }
                // Not cancelable, so the dialog can only be closed through one of the two buttons.
                new AlertDialog.Builder(TappedApp.mainActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setIcon(DrawableResources.ic_dialog_alert)
                        .setPositiveButton("Use Google Drive", new UseDriveClickListener(this))
                        .setNegativeButton("Local Only", new LocalOnlyClickListener(this))
                        .create().show();
            }
        }
    }

    /**
     * Static entry point that lets UseDriveClickListener start sign-in.
     */
    static public void launchSignIn(DriveManager2 dm) {
        dm.startSignInActivity();
    }

    /**
     * Lets the inner tasks queue their Drive requests on the manager's shared executor.
     */
    public static Executor getExecutor(DriveManager2 dm) {
        return dm.executor;
    }

    public void showDriveUnavailable() {
        TappedApp.showAlert(0, "Unable to Connect with Google Drive", "Logs will be stored locally.");
        // Stores 0 so that later reload calls treat cloud storage as off.
        Prefs.storeInt("pref_useCloud", 0);
        TappedApp.mainActivity.setSeasonConfig(0);
    }

    /**
     * Looks up the id from the last listing. After the delete succeeds, it relists so the name
     * leaves pending and fileIds.
     */
    @Override
    public void removeItem(String name) {
        String fid = fileIds.get(name);

        Task<Void> task = Tasks.call(executor, () -> {
            driveService.files().delete(fid).execute();
            return null;
        });
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
            loadRemoteFiles();
        });
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
            Log.e("Drive Manager", "delete file.", e);
        });
    }

    @Override
    public <X extends Value>X getItem(String name) {
        X dict = null;
        String fid = fileIds.get(name);
        if (fid != null) {
            try {
                Task<Value> task = Tasks.call(executor, () -> {
                    try (InputStream stream = driveService.files().get(fid).executeMediaAsInputStream()) {
                        return Value.parse(stream);
                    }
                });
                // Waits for the executor to finish, so the result is ready on the next line; a
                // failed task makes this throw into the catch below.
                Tasks.await(task);
                // noinspection unchecked
                dict = (X) task.getResult();
            }
            catch (Exception e) {
                Log.e("Drive Manager", "Error reading plist: "+e.getMessage());
            }
        }

        return dict;
    }

    @Override
    public void setItem(Value v, String name) {
        String fid = fileIds.get(name);

        if (fid == null) {
            Task<String> task = Tasks.call(executor, () -> {
                ByteArrayContent data = new ByteArrayContent("text/plain", v.toBinary());
                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                file.setName(name);
                com.google.api.services.drive.model.File result = driveService.files().create(file, data).execute();
                if (result == null) {
                    throw new IOException("Null result when requesting file creation.");
                }
                else {
                    return result.getId();
                }
            });
            // Relisting puts the new id into fileIds, so the next setItem for this name updates
            // the file instead of creating a second copy.
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
                loadRemoteFiles();
            });
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
                Log.e("Drive Manager", "Couldn't create file.", e);
            });
        }
        else {
            // An update keeps the same id, so fileIds is still correct and no relisting is needed.
            Task<Void> task = Tasks.call(executor, () -> {
                ByteArrayContent data = new ByteArrayContent("text/plain", v.toBinary());
                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                file.setName(name);
                driveService.files().update(fid, file, data).execute();
                return null;
            });
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
            });
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
                Log.e("Drive Manager", "Couldn't create file.", e);
            });
        }
    }

    // Download the remote queue
    public class DownloadTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        /**
         * The remote log names that have no local copy yet, chosen before the background work
         * starts.
         */
        public ArrayList<String> fileNames;
        /**
         * A private copy of the ids for fileNames, so the background loop does not read fileIds
         * while a listing may be rebuilding it.
         */
        private final HashMap<String,String> ids = new HashMap<>();

        @Override
        public void onPreExecute()
        {
            // Build a list of new items
            ArrayList<String> localPending = TrackLogManager.listLogFiles();
            fileNames = new ArrayList<>(DriveManager2.this.pending.size());
            for (String item : DriveManager2.this.pending) {
                if (localPending.indexOf(item) < 0) {
                    fileNames.add(item);
                    ids.put(item, fileIds.get(item));
                }
            }
        }

        @Override
        public Boolean doInBackground(ArrayList<String>[] params)
        {
            for (String name : fileNames) {
                String id = ids.get(name);

                try {
                    Task<Void> task = Tasks.call(getExecutor(DriveManager2.this), () -> {
                        try (InputStream inputStream = driveService.files().get(id).executeMediaAsInputStream()) {
                            File destination = new File(TappedApp.filesDir.getPath(), name);
                            try (OutputStream out = new FileOutputStream(destination))
                            {
                                // Copies in 4096-byte chunks. read returns -1 at end of stream,
                                // which ends the loop.
                                byte[] buf = new byte[4096];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buf)) > 0) {
                                    out.write(buf, 0, bytesRead);
                                }
                            }
                            catch (IOException e) {
                              Log.e("Drive Manager", "Error while reading from the stream", e);
                            }
                        }
                        return null;
                    });
                    Tasks.await(task);
                } catch (Exception e) {
                    Log.e("Drive Manager", "Error while running task", e);
                }
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            TappedApp.toggleSpinner(null);
            signInClient.signOut().addOnCompleteListener(TappedApp.mainActivity, new DriveSignOutListener(DriveManager2.this));
        }
    }

    // Upload to the Remote queue
    public class UploadTask extends AsyncTask<ArrayList<String>, Void, Boolean> {
        /**
         * Local log names that are not yet on Drive.
         */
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
                Task<String> task = Tasks.call(getExecutor(DriveManager2.this), () -> {
                    File local = new File(TappedApp.filesDir.getPath(), name);
                    // Sizes the buffer from the file length, and readFully fills it completely or
                    // throws, which fails that upload's task.
                    byte[] data = new byte[(int)local.length()];
                    try(FileInputStream fis = new FileInputStream(local);
                        BufferedInputStream is = new BufferedInputStream(fis);
                        DataInputStream dis = new DataInputStream(is))
                    {
                        dis.readFully(data);
                    }

                    ByteArrayContent content = new ByteArrayContent("text/plain", data);
                    com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                    file.setName(name);
                    com.google.api.services.drive.model.File result = driveService.files().create(file, content).execute();
                    if (result == null) {
                        throw new IOException("Null result when requesting file creation.");
                    } else {
                        return result.getId();
                    }
                });
                task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> {
                });
                task.addOnFailureListener(TaskExecutors.MAIN_THREAD, e -> {
                    Log.e("Drive Manager", "Couldn't create file.", e);
                });
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Relisted after the uploads (queued behind them), so the uploaded logs are listed
            // and today's can be loaded; with startupFlag cleared, the listing starts LoadTask.
            loadRemoteFiles();
        }
    }

    /**
     * Loads today's track log, from Drive when the parameter is above 0, otherwise from local
     * storage, then resumes logging.
     */
    public class LoadTask extends AsyncTask<Integer, Void, ObjectArray> {
        /**
         * Set from params[0] in the background step and read in onPostExecute, which runs
         * afterwards.
         */
        public int cloud;

        @Override
        public void onPreExecute() {}

        @Override
        public ObjectArray doInBackground(Integer[] params) {
            cloud = params[0];
            // Today's file name is derived from the current date by TrackLogManager.
            String filename = TrackLogManager.fileNameFor(new Date());
            ObjectArray result = (cloud > 0) ?
                    DriveManager2.this.getItem(filename) :
                    (ObjectArray) AppUtils.loadPlist(TappedApp.filesDir, filename);
            return result;
        }

        @Override
        public void onPostExecute(ObjectArray result) {
            // Only a cloud load marks the manager ready, which stops later listings from starting
            // tasks again. The chosen mode is also stored as pref_useCloud.
            ready = cloud > 0;
            Prefs.storeInt("pref_useCloud", cloud);

            // A missing or unreadable log leaves the tracker's current log untouched. A found one
            // replaces it and restarts trackStart at now.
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
