/*
 * Keeps tracking-log plist files in step between the app's files directory and the Google Drive
 * app folder, or falls back to local storage. reload picks the path: it connects, copies Drive
 * logs down and disconnects, or asks the user on first run. After connecting, onConnected fetches
 * the app folder and registers for changes, and each change reruns queryFiles. queryFiles rebuilds
 * pending and fileIds from the folder's plist files, then either uploads local-only logs or runs
 * RefreshLogsTask to load today's log into LocationTracker. getItem, setItem and removeItem look
 * names up in fileIds, so they only find files after a query has filled it.
 */
package app.data;

import app.plist.Value;
import app.plist.ObjectArray;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.drawable.DrawableResources;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ChangeEvent;
import com.google.android.gms.drive.events.ChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.welriria.app.TappedApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DriveManager extends SyncStore implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ChangeListener {
    
	/**
	 * Shared instance, built when the class loads, which also evaluates dataFolderName.
	 */
	public static DriveManager instance = new DriveManager();
	
	/**
	 * Evaluated during construction, so TappedApp.resort must already be non-null when this class
	 * is first used.
	 */
	public final String dataFolderName = TappedApp.resort.getDisplayName()+" Data";
	
	/**
	 * Null until connect builds it; reload tests for null before deciding whether to connect or to
	 * download.
	 */
	public GoogleApiClient driveClient;
	/**
	 * True while a resolution dialog or intent is open; onConnectionFailed returns early while it
	 * is set, so only one resolution runs at a time.
	 */
	public boolean resolving = false;
	
	/**
	 * Set in onConnected; queryFiles, setItem and UploadLogsTask all dereference it, so they need
	 * a completed connection first.
	 */
	public DriveFolder appFolder;
	/**
	 * Result buffer from the latest folder query; queryFiles releases it before storing a new one.
	 */
	public MetadataBuffer logsFolder;
	/***
	 * maps log file names to their Google Drive item IDs
	 */
	public final HashMap<String, DriveId> fileIds = new HashMap<>();
	
	public DriveManager() {
		requiresNetwork = true;
		// Any exception while decoding the stored folder id is swallowed, so construction never
		// fails here.
		try {DriveId.decodeFromString(Prefs.getString("cloudDriveFolder"));} catch (Exception ex) {}
	}
	
	@Override
	public void reload() {
		// If Google Drive is available, we sync tracking logs to it, allowing the data to be shared among all the user's devices
		GoogleApiAvailability d = GoogleApiAvailability.getInstance();
		int available = d.isGooglePlayServicesAvailable(TappedApp.appContext);
		// A result of 0 is ConnectionResult.SUCCESS; any other value means Play Services cannot be
		// used right now.
		if (available != 0) {
			// Google Drive not available!
			if (Prefs.isEnabled("pref_useCloud")) {
				// For recoverable errors the system dialog is shown with request code 101, and
				// resolving is set so a connection failure does not open a second resolution.
				if (GooglePlayServicesUtil.isUserRecoverableError(available)) {
					resolving = true;
					d.getErrorDialog(TappedApp.mainActivity, available, 101, new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {Log.e("Drive Manager", "Canceled resolve request");}
					}).show();
				} else {
					Toast.makeText(TappedApp.appContext, GooglePlayServicesUtil.getErrorString(available), Toast.LENGTH_LONG).show();
					// Without Drive, the tracker is switched to off-map logging.
					LocationTracker.getInstance().setModeFlags(LocationTracker.MODE_OFF_MAP | LocationTracker.MODE_LOGGING);
				}
			}
			// Every unavailable case ends in the local season configuration, whether or not the
			// cloud preference was on.
			TappedApp.mainActivity.setSeasonConfig(0);
			
		} else if (Prefs.getIntValue("pref_useCloud") == 1) {
			//cloud option is enabled
			if (driveClient == null || !driveClient.isConnected())
				connect();
			
		} else if (driveClient != null) {
			// Reached when the cloud preference is off but a client exists. disconnect resets
			// resolving and calls connect on the client, and DownloadLogsTask's onPostExecute is
			// what finally disconnects.
			disconnect();
			TappedApp.toggleSpinner("Updating Tracking Logs…");
			new DownloadLogsTask().execute();
			
		} else if (Prefs.getFlag("cloudFirstRun") == false) {
			String title, message;
			// The wording depends on whether any local log files already exist.
			if (TrackLogManager.listLogFiles().size() > 0) {
				title = "Google Drive Storage is Available";
				message = "Should Tracking Logs be moved to Google Drive and made available on all your Android devices?";
			} else {
				title = "Choose Storage Option";
				message = "Should Tracking Logs be stored on Google Drive and made available on all your Android devices?";
			}
			AlertDialog.Builder alert = new AlertDialog.Builder(TappedApp.mainActivity);
			alert.setTitle(title).setCancelable(false).setIcon(DrawableResources.ic_dialog_alert)
				.setPositiveButton("Use Google Drive", new CloudAcceptListener(this))
				.setNegativeButton("Local Only", new CloudDeclineListener(this)).setMessage(message)
				.show();
		} else {
			TappedApp.mainActivity.setSeasonConfig(0);
		}
	}
	
	/**
	 * Builds the client only once, limited to the app-folder scope with this object as both
	 * callback listener and failure listener. The following call starts the connection, which ends
	 * in onConnected or onConnectionFailed.
	 */
	public final void connect() {
		if (driveClient == null) {
			driveClient = new GoogleApiClient.Builder(TappedApp.appContext)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_APPFOLDER)
				.build();
		}
		disconnect();
	}
	
	/**
	 * Clears resolving and starts a connection; driveClient must already be non-null, so call this
	 * only after connect has built it.
	 */
	public void disconnect() {
		resolving = false;
		driveClient.connect();
	}
	
	/**
	 * Loads today's log once the storage mode is known. The single parameter is the pref_useCloud
	 * value: above 0 reads through getItem from Drive, otherwise the local plist is read.
	 */
	public class RefreshLogsTask extends AsyncTask<Integer, Integer, ObjectArray> {
		public int useCloud;

		@Override
		public void onPreExecute() {}

		@Override
		public ObjectArray doInBackground(Integer... params) {
			// Debuggable builds load the bundled logs first; any failure there is printed and
			// ignored.
			if (TappedApp.isDebuggable) try {TrackLogManager.instance.loadBundledLogs();} catch (Exception ex) {ex.printStackTrace();}
			useCloud = params[0];
			// getItem returns null unless queryFiles has already put today's file name into
			// fileIds.
			String filename = TrackLogManager.fileNameFor(new Date());
			if (useCloud > 0)
				return getItem(filename);
			else
				return (ObjectArray)AppUtils.loadPlist(TappedApp.filesDir, filename);
		}

		@Override
		public void onPostExecute(ObjectArray array) {
			// ready becomes true only in cloud mode; queryFiles checks it so later change events
			// do not start another upload or refresh.
			ready = useCloud > 0;
			Prefs.storeInt("pref_useCloud", useCloud);
			// Null means no log was found or read for today, so the tracker keeps its current log.
			if (array != null) {
				// load up any existing tracking data 
				final LocationTracker tracker = LocationTracker.getInstance();
				tracker.trackLog = array;
				tracker.trackStart = new Date();
			}
			LocationTracker.getInstance().resumeLoggingIfEnabled();
			TappedApp.toggleSpinner(null);
		}
	}

	/**
	 * The spinner shown here is hidden by the RefreshLogsTask that the upload starts when it
	 * finishes.
	 */
	public void uploadLogs() {
		TappedApp.toggleSpinner("Updating Tracking Logs…");
		new UploadLogsTask().execute();
	}
	/**
	 * Copies local logs that are not yet on Drive into the app folder, one at a time.
	 */
	public class UploadLogsTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
		public ArrayList<String> pendingUploads;
		
		@Override
		public void onPreExecute() {
			// Local files minus names already on Drive: local [a, b, c] with pending [b] gives
			// uploads [a, c].
			pendingUploads = TrackLogManager.listLogFiles();
			for (String fileName : pending) {
				int idx = pendingUploads.indexOf(fileName);
				if (idx >= 0)
					pendingUploads.remove(idx);
			}
		}
		
		@Override
		public Boolean doInBackground(ArrayList<String>... params) {
			boolean success = true;
			for (String fileName : pendingUploads) {
				// create a new plist file
				DriveApi.DriveContentsResult result = Drive.DriveApi.newDriveContents(driveClient).await();
				if (result.getStatus().isSuccess()) {
					DriveContents driveContents = result.getDriveContents();
				
					File src = new File(TappedApp.filesDir.getPath(), fileName);
				
					InputStream inputStream = null;
					try {
						OutputStream outputStream = driveContents.getOutputStream();
						inputStream = new FileInputStream(src);
						// Copies in 4096-byte chunks until read returns -1 at end of file.
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, bytesRead);
						}
						// The stream is closed before createFile so the contents are complete when
						// the file is created.
						outputStream.close();
					} catch (IOException ex) {
						Log.e("Drive Manager", ex.getMessage());
						success = false;
					} finally {
						if (inputStream != null) try {inputStream.close();} catch (IOException ex) {}
					}
					
					// The title must stay the local file name so that parseFileDate accepts it
					// when the folder is queried again. queryFiles only finds files with this
					// exact MIME type.
					MetadataChangeSet meta = new MetadataChangeSet.Builder().setTitle(fileName)
						.setMimeType("application/x-plist").build();
					// Awaited so each file is created before the next one starts.
					appFolder.createFile(driveClient, meta, driveContents).await();
					
					if (!result.getStatus().isSuccess())
						success = false;
				}
			}
			return success;
		}
		@Override
		public void onPostExecute(Boolean result) {
			// Always refreshes in cloud mode, even after a failed upload, which sets ready and
			// hides the spinner.
			new RefreshLogsTask().execute(1);
		}
	}
	
	/**
	 * Runs after a successful connection. The metadata, sync and listener results go to callbacks
	 * that hold this manager, and the listener registered here makes onChange requery the folder.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		TappedApp.toggleSpinner("Updating Tracking Logs…");
		appFolder = Drive.DriveApi.getAppFolder(driveClient);
		appFolder.getMetadata(driveClient).setResultCallback(new DriveTrashCallback(this));
		Drive.DriveApi.requestSync(driveClient).setResultCallback(new DriveSyncCallback(this));
		appFolder.addChangeListener(driveClient, this).setResultCallback(new DriveChangeListener(this));
	}
	
	/**
	 * Tells the user that logs stay local and switches to the local season configuration.
	 */
	public void onDriveError() {
		TappedApp.showAlert(0, "Unable to Connect with Google Drive", "Logs will be stored locally.");
		TappedApp.mainActivity.setSeasonConfig(0);
	}
	
	@Override
	public void onChange(ChangeEvent event) {
		// A deletion is only logged; a content or metadata change starts a requery.
		if (event.hasBeenDeleted())
			Log.e("Drive Manager", "Lost App Folder");
		if (event.hasMetadataChanged() || event.hasContentChanged()) {
			queryFiles();
		}
	}
	
	/**
	 * Returns early while a resolution is open or no activity exists. A resolvable failure starts
	 * the resolution intent with code 101 and leaves resolving set until the next connect.
	 * Otherwise the error dialog uses code 201 and resolving is cleared at once.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult resultCode) {
		// attempt to resolve the failure, or show an error message
		if (resolving || TappedApp.mainActivity == null)
			return;
		if (resultCode.hasResolution()) {
			try {
				resolving = true;
				Activity activity = TappedApp.mainActivity;
				if (resultCode.hasResolution()) {
					activity.startIntentSenderForResult(resultCode.getResolution().getIntentSender(), 101, null, 0, 0, 0);
				}
			} catch (IntentSender.SendIntentException ex) {
				Log.e("Drive Manager", "Can't resolve connection");
			}
		} else {
			GoogleApiAvailability.getInstance().getErrorDialog(TappedApp.mainActivity, resultCode.getErrorCode(), 201, new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {Log.e("Drive Manager", "Failed to resolve connection error");}
			}).show();
			resolving = false;
		}
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		Log.e("Drive Manager", "Connection Suspended");
	}
	
	/**
	 * Blocking read of a Drive log by name through await, so it must run off the main thread. It
	 * returns null for a name missing from fileIds, a failed open or a parse error.
	 */
	@Override
	public <T extends Value> T getItem(final String fileName) {
		T result = null;
		DriveId fileId = fileIds.get(fileName);
		if (fileId != null) {
			final DriveFile file = fileId.asDriveFile();
			// open for reading
			final DriveApi.DriveContentsResult lastResult = file.open(driveClient, DriveFile.MODE_READ_ONLY, null).await();
			if (lastResult.getStatus().isSuccess()) {
				DriveContents meta = lastResult.getDriveContents();
				try {
					// The cast to T is unchecked, so a caller expecting the wrong type fails with
					// ClassCastException at its own assignment.
					result = (T)Value.parse(meta.getInputStream());
				} catch (Exception ex) {
					Log.e("Drive Manager", "Error reading plist: " + ex.getMessage());
				}
				// Read-only contents are discarded after parsing, whether or not parsing
				// succeeded.
				meta.discard(driveClient);
			} else {
				Log.e("Drive Manager", lastResult.getStatus().getStatusMessage());
			}
		}
		return result;
	}
	
	@Override
	public void setItem(final Value value, final String fileName) {
		DriveId fileId = fileIds.get(fileName);
		if (fileId != null) {
			final DriveFile file = fileId.asDriveFile();
			// open for writing
			file.open(driveClient, DriveFile.MODE_WRITE_ONLY, null).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
				@Override public void onResult(DriveApi.DriveContentsResult result) {
					DriveContents contents = result.getDriveContents();
					// If opening the file fails, nothing is written and nothing is logged.
					if (result.getStatus().isSuccess()) {
						DriveContents writer = contents;
						try {
							writer.getOutputStream().write(value.toBinary());
						} catch (IOException ex) {
							Log.e("Drive Manager", "Error writing plist: " + ex.getMessage());
						}
						// The commit result is only logged, and only on failure.
						writer.commit(driveClient, null).setResultCallback(new PlistWriteCallback(DriveManager.this));
					}
				}
			});
		} else {
			Drive.DriveApi.newDriveContents(driveClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
				@Override public void onResult(DriveApi.DriveContentsResult result) {
					if (result.getStatus().isSuccess()) {
						DriveContents contents = result.getDriveContents();
						DriveContents writer = contents;
						try {
							writer.getOutputStream().write(value.toBinary());
						} catch (IOException ex) {
							Log.e("Drive Manager", ex.getMessage());
						}
						MetadataChangeSet plistMetadata = new MetadataChangeSet.Builder().setTitle(fileName)
							.setMimeType("application/x-plist").build();
						// The plist MIME type matters because queryFiles only picks up files with
						// this exact type.
						appFolder.createFile(driveClient, plistMetadata, contents)
							.setResultCallback(new PlistCreateCallback(DriveManager.this));
					}
				}
			});
		}
	}
	
	@Override
	public void removeItem(final String fileName) {
		DriveId fileId = fileIds.get(fileName);
		if (fileId != null) {
			final DriveFile file = fileId.asDriveFile();
			file.delete(driveClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					if (status.isSuccess()) {
						runQuery(DriveManager.this);
					}
				}
			});
		}
	}
	
	/**
	 * Static forwarders for code that holds a manager reference, such as PlistCreateCallback.
	 */
	public static void reconnect(DriveManager m) {m.connect();}
	public static void runQuery(DriveManager m) {m.queryFiles();}
	
	/**
	 * Needs appFolder set by onConnected; the result arrives later on a callback.
	 */
	public final void queryFiles() {
		// construct query for all .plist files in the app folder, newest name first
		Query query = new Query.Builder()
			.addFilter(Filters.eq(SearchableField.MIME_TYPE, "application/x-plist"))
			.setSortOrder(new SortOrder.Builder().addSortDescending(SortableField.TITLE).build())
			.build();
		appFolder.queryChildren(driveClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
			@Override
			public void onResult(DriveApi.MetadataBufferResult rspns) {
				if (rspns.getStatus().isSuccess()) {
					// The old buffer is released before it is replaced, so Metadata taken from it
					// must not be used afterwards.
					if (logsFolder != null)
						logsFolder.release();
					logsFolder = rspns.getMetadataBuffer();
					// repopulate specifiers from Drive
					pending.clear();
					fileIds.clear();
					for (Metadata file : logsFolder) {
						// Titles that parseFileDate rejects are ignored and never reach pending or
						// fileIds.
						Date dt = TrackLogManager.parseFileDate(file.getTitle());
						if (dt != null) {
							pending.add(file.getTitle());
							fileIds.put(file.getTitle(), file.getDriveId());
						}
					}
					// Acts only while not ready. On the first query at startup it clears
					// startupFlag and uploads the local logs; otherwise it just refreshes, and
					// ready stays true after that.
					if (!ready) {
						if (TappedApp.startupFlag) {
							TappedApp.startupFlag = false;
							uploadLogs();
						} else
							new RefreshLogsTask().execute(1);
					}
				}
			}
		});
	}
	
	/**
	 * Copies Drive logs missing from the files directory down to it, then disconnects and returns
	 * to local mode.
	 */
	public class DownloadLogsTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
		public ArrayList<String> pendingDownloads;
		private HashMap<String, DriveId> downloadIds;
		
		@Override
		public void onPreExecute() {
			// A snapshot taken on the main thread, because a requery there clears fileIds while
			// doInBackground is still reading.
			downloadIds = new HashMap<>(fileIds);
			ArrayList<String> current = TrackLogManager.listLogFiles();
			pendingDownloads = new ArrayList<>(pending.size());
			// Names on Drive but not local are fetched: pending [x, y] with local [y] gives
			// downloads [x].
			for (String fileName : pending) {
				int idx = current.indexOf(fileName);
				if (idx < 0)
					pendingDownloads.add(fileName);
			}
		}
		
		@Override
		public Boolean doInBackground(ArrayList<String>... params) {
			boolean success = true;
			for (String fileName : pendingDownloads) {
				// Each name here came from pending, so the copy of fileIds taken with it holds its id.
				final DriveFile file = downloadIds.get(fileName).asDriveFile();
				// open for reading
				final DriveApi.DriveContentsResult lastResult = file.open(driveClient, DriveFile.MODE_READ_ONLY, null).await();
				if (lastResult.getStatus().isSuccess()) {
					File dest = new File(TappedApp.filesDir.getPath(), fileName);
					
					DriveContents meta = lastResult.getDriveContents();
					OutputStream outputStream = null;
					try {
						InputStream inputStream = meta.getInputStream();
						// Creates or overwrites the file of the same name in the files directory.
						outputStream = new FileOutputStream(dest);
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, bytesRead);
						}
						outputStream.close();
					} catch (IOException ex) {
						Log.e("Drive Manager", "Error while reading from the stream", ex);
						success = false;
					} finally {
						if (outputStream != null) try {outputStream.close();} catch (IOException ex) {}
					}
					// The contents were opened read-only, so they are discarded after copying.
					meta.discard(driveClient);
				} else {
					Log.e("Drive Manager", lastResult.getStatus().getStatusMessage());
					success = false;
				}
			}
			return success;
		}
		@Override
		public void onPostExecute(Boolean result) {
			TappedApp.toggleSpinner(null);
			// The disconnect only happens if the client is connected, and ready is cleared so a
			// later connection refreshes again.
			if (driveClient.isConnected()) {
				driveClient.disconnect();
				ready = false;
				TappedApp.mainActivity.setSeasonConfig(0);
			}
		}
	}
}
