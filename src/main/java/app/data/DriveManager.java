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

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.metadata.internal.MetadataBundle;
import com.welriria.app.TappedApp;

import app.sync.n;
import e.f.a.a.e.j_2;
import e.f.a.a.e.n.e_2;
import e.f.a.a.f.f_2;
import e.f.a.a.f.k_2;
import e.f.a.a.f.n.b;
import e.f.a.a.f.p.a;
import e.f.a.a.f.p.c_2;
import e.f.a.a.f.p.d_2;
import e.f.a.a.f.p.f.p;
import e.f.a.a.f.p.f.r;
import e.f.a.a.f.p.f.v;
import e.f.a.a.i.f.c3;
import e.f.a.a.i.f.l;
import e.f.a.a.i.f.w;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Keeps tracking logs as plist files in the Drive app folder. pending and fileIds are rebuilt
 * together by queryFiles, so a name appears in both or in neither.
 */
public class DriveManager extends SyncStore implements e_2.c_2, e_2.b, b {
    
	public static DriveManager instance = new DriveManager();
	
	/**
	 * Runs when the static instance is built, so TappedApp.resort must already be set when this
	 * class is first used.
	 */
	public final String dataFolderName = TappedApp.resort.getName()+" Data";
	
	public e_2 driveClient;
	/**
	 * True while a resolution dialog or intent is showing. The failure handler returns early while
	 * it is set, so prompts do not stack; disconnect clears it.
	 */
	public boolean resolving = false;
	
	public f_2 appFolder;
	public k_2 logsFolder;
	/***
	 * maps log file names to their Google Drive item IDs
	 */
	public final HashMap<String, DriveId> fileIds = new HashMap<>();
	
	public DriveManager() {
		try {DriveId.b(Prefs.getString("cloudDriveFolder"));} catch (Exception ex) {}
	}
	
	@Override
	public void reload() {
		// If Google Drive is available, we sync tracking logs to it, allowing the data to be shared among all the user's devices
		e.f.a.a.e.e_2 d = e.f.a.a.e.e_2.d;
		int available = d.c(TappedApp.appContext);
		// A non-zero code means Drive is unavailable. The user is prompted only if the cloud
		// preference is on, but the screen is refreshed either way.
		if (available != 0) {
			// Google Drive not available!
			if (Prefs.isEnabled("pref_useCloud")) {
				if (j_2.b(available)) {
					resolving = true;
					d.a(TappedApp.mainActivity, available, 101, new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog) {Log.e("Drive Manager", "Canceled resolve request");}
					}).show();
				} else {
					Toast.makeText(TappedApp.appContext, j_2.a(available), Toast.LENGTH_LONG).show();
					LocationTracker.getInstance().setModeFlags(20);
				}
			}
			TappedApp.mainActivity.setSeasonConfig(0);
			
		} else if (Prefs.getIntValue("pref_useCloud") == 1) {
			//cloud option is enabled
			if (driveClient == null || !driveClient.g())
				connect();
			
		} else if (driveClient != null) {
			// The cloud preference is off but a client exists, so Drive logs missing locally are
			// copied down. DownloadLogsTask hides the spinner again.
			disconnect();
			TappedApp.toggleSpinner("Updating Tracking Logs…");
			new DownloadLogsTask().execute();
			
		} else if (Prefs.getFlag("cloudFirstRun") == false) {
			String title, message;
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
	
	public final void connect() {
		if (driveClient == null) {
			e_2.a builder = new e_2.a(TappedApp.appContext);
			n.a(this, "Must provide a connected listener");
			builder.q.add(this);
			n.a(this, "Must provide a connection failed listener");
			builder.r.add(this);
			builder.a((e.f.a.a.e.n.a) e.f.a.a.f.b.f);
			Scope scope = e.f.a.a.f.b.e_4;
			n.a(scope, "Scope must not be null");
			builder.b.add(scope);
			driveClient = builder.a();
		}
		disconnect();
	}
	
	public void disconnect() {
		// Reset so that a later connection failure can start a new resolution.
		resolving = false;
		driveClient.c();
	}
	
	/**
	 * The parameter is useCloud: above 0 reads today's log through getItem, otherwise from the
	 * local plist. A null result leaves the tracker's current log in place.
	 */
	public class RefreshLogsTask extends AsyncTask<Integer, Integer, ObjectArray> {
		public int useCloud;

		@Override
		public void onPreExecute() {}

		@Override
		public ObjectArray doInBackground(Integer... params) {
			if (TappedApp.isDebuggable) try {TrackLogManager.instance.loadBundledLogs();} catch (Exception ex) {ex.printStackTrace();}
			useCloud = params[0];
			// Only today's log file is loaded.
			String filename = TrackLogManager.fileNameFor(new Date());
			if (useCloud > 0)
				return getItem(filename);
			else
				return (ObjectArray)AppUtils.loadPlist(TappedApp.filesDir, filename);
		}

		@Override
		public void onPostExecute(ObjectArray array) {
			// Set only after loading finishes; queryFiles uses a false value to start this load
			// after a fresh query.
			ready = useCloud > 0;
			Prefs.storeInt("pref_useCloud", useCloud);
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

	public void uploadLogs() {
		TappedApp.toggleSpinner("Updating Tracking Logs…");
		new UploadLogsTask().execute();
	}
	/**
	 * Uploads only local logs whose names are not already in pending, which queryFiles fills from
	 * Drive.
	 */
	public class UploadLogsTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
		public ArrayList<String> pendingUploads;
		
		@Override
		public void onPreExecute() {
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
				e.f.a.a.e.n.j_2 result = (e.f.a.a.f.c_2.a) ((e.f.a.a.i.f.g_2) e.f.a.a.f.b.g).b(driveClient).a();
				// A file whose Drive contents cannot be created is skipped.
				if (result.o().p()) {
					e.f.a.a.f.d_2 driveContents = ((l) result).b;
				
					File src = new File(TappedApp.filesDir.getPath(), fileName);
				
					w file = (w)driveContents;
					try {
						OutputStream outputStream = file.c();
						InputStream inputStream = new FileInputStream(src);
						// Copies in 4096-byte chunks until read returns 0 or -1.
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, bytesRead);
						}
						outputStream.close();
					} catch (IOException ex) {
						Log.e("Drive Manager", ex.getMessage());
						success = false;
					}
					
					e.f.a.a.f.l.a metaBuilder = new e.f.a.a.f.l.a();
					n.a((Object) fileName, "Title cannot be null.");
					// The title must stay the local file name so that parseFileDate accepts it
					// when the folder is queried again.
					metaBuilder.a.a(c3.G, fileName);
					n.a((Object) "application/x-plist");
					// queryFiles only finds files with this exact MIME type.
					metaBuilder.a.a(c3.x, "application/x-plist");
					e.f.a.a.f.l meta = metaBuilder.a();
					((e.f.a.a.i.f.e0) appFolder).a(driveClient, meta, driveContents).a();
					
					if (!result.o().p())
						success = false;
				}
			}
			return success;
		}
		@Override
		public void onPostExecute(Boolean result) {
			// The refresh always runs with the cloud on, whatever the upload returned.
			new RefreshLogsTask().execute(1);
		}
	}
	
	@Override
	public void c(Bundle bundle) {
		TappedApp.toggleSpinner("Updating Tracking Logs…");
		// appFolder must be assigned before the callbacks below and queryFiles use it.
		appFolder = ((e.f.a.a.i.f.g_2) e.f.a.a.f.b.g).a(driveClient);
		((e.f.a.a.i.f.k0) appFolder).a(driveClient).a(new AppFolderCallback(this));
		((e.f.a.a.i.f.g_2) e.f.a.a.f.b.g).c(driveClient).a(new DriveSyncCallback(this));
		((e.f.a.a.i.f.k0) appFolder).a(driveClient, this).a(new ChangeListenerCallback(this));
	}
	
	public void onDriveError() {
		TappedApp.showAlert(0, "Unable to Connect with Google Drive", "Logs will be stored locally.");
		TappedApp.mainActivity.setSeasonConfig(0);
	}
	
	public void a(e.f.a.a.f.n.a event) {
		// Bit 4 is only logged; bits 1 or 2 start a requery.
		if ((event.b & 4) != 0)
			Log.e("Drive Manager", "Lost App Folder");
		if ((event.b & 2) != 0 || (event.b & 1) != 0) {
			queryFiles();
		}
	}
	
	@Override
	public void a(e.f.a.a.e.b resultCode) {
		// attempt to resolve the failure, or show an error message
		if (resolving || TappedApp.mainActivity == null)
			return;
		// Resolvable failures start the intent with request code 101, the same code reload uses.
		// Others show a dialog with 201 and clear resolving.
		if (resultCode.p()) {
			try {
				// Set before starting the intent so that further failures are ignored until it is
				// cleared.
				resolving = true;
				Activity activity = TappedApp.mainActivity;
				if (resultCode.p()) {
					activity.startIntentSenderForResult(resultCode.c.getIntentSender(), 101, null, 0, 0, 0);
				}
			} catch (IntentSender.SendIntentException ex) {
				Log.e("Drive Manager", "Can't resolve connection");
			}
		} else {
			e.f.a.a.e.e_2.d.a(TappedApp.mainActivity, resultCode.b, 201, new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {Log.e("Drive Manager", "Failed to resolve connection error");}
			}).show();
			resolving = false;
		}
	}
	
	@Override
	public void b(int cause) {
		Log.e("Drive Manager", "Connection Suspended");
	}
	
	@Override
	public <T extends Value> T getItem(final String fileName) {
		T result = null;
		DriveId fileId = fileIds.get(fileName);
		if (fileId != null) {
			final e.f.a.a.f.e_2 file = fileId.p();
			// open for reading
			final e.f.a.a.e.n.j_2 lastResult = (e.f.a.a.f.c_2.a) ((e.f.a.a.i.f.a0) file).a(driveClient, 268435456, null).a();
			if (lastResult.o().p()) {
				l rslts = (l)lastResult;
				w	meta = (w)rslts.b;
				try {
					result = (T)Value.parse(meta.b());
				} catch (Exception ex) {
					Log.e("Drive Manager", "Error reading plist: " + ex.getMessage());
				}
				// Reached after a successful parse and after a parse error alike.
				meta.a(driveClient);
			} else {
				Log.e("Drive Manager", lastResult.o().c);
			}
		}
		return result;
	}
	
	@Override
	public void setItem(final Value value, final String fileName) {
		DriveId fileId = fileIds.get(fileName);
		if (fileId != null) {
			final e.f.a.a.f.e_2 file = fileId.p();
			// open for writing
			((e.f.a.a.i.f.a0) file).a(driveClient, 536870912, null).a(new e.f.a.a.e.n.k_2() {
				@Override public void a(e.f.a.a.e.n.j_2 response) {
					e.f.a.a.e.n.j_2 result = (e.f.a.a.f.c_2.a) response;
					e.f.a.a.f.d_2 contents = ((l) result).b;
					if (result.o().p()) {
						w writer = (w)contents;
						try {
							writer.c().write(value.toBinary());
						} catch (IOException ex) {
							Log.e("Drive Manager", "Error writing plist: " + ex.getMessage());
						}
						writer.a(driveClient, null).a(new PlistWriteCallback(DriveManager.this));
					}
				}
			});
		} else {
			((e.f.a.a.i.f.g_2) e.f.a.a.f.b.g).b(driveClient).a(new e.f.a.a.e.n.k_2() {
				@Override public void a(e.f.a.a.e.n.j_2 response) {
					e.f.a.a.e.n.j_2 result = (e.f.a.a.f.c_2.a) response;
					if (result.o().p()) {
						e.f.a.a.f.d_2 contents = ((l) result).b;
						w writer = (w)contents;
						try {
							writer.c().write(value.toBinary());
						} catch (IOException ex) {
							Log.e("Drive Manager", ex.getMessage());
						}
						e.f.a.a.f.l.a metaBuilder = new e.f.a.a.f.l.a();
						n.a((Object) fileName, "Title cannot be null.");
						metaBuilder.a.a(c3.G, fileName);
						n.a((Object) "application/x-plist");
						metaBuilder.a.a(c3.x, "application/x-plist");
						e.f.a.a.f.l plistMetadata = metaBuilder.a();
						((e.f.a.a.i.f.e0) appFolder).a(driveClient, plistMetadata, contents)
							.a(new PlistCreateCallback(DriveManager.this));
					}
				}
			});
		}
	}
	
	@Override
	public void removeItem(final String fileName) {
		DriveId fileId = fileIds.get(fileName);
		if (fileId != null) {
			final e.f.a.a.f.e_2 file = fileId.p();
			driveClient.b(new e.f.a.a.i.f.m0((e.f.a.a.i.f.k0) file, driveClient)).a(new e.f.a.a.e.n.k_2() {
				@Override
				public void a(e.f.a.a.e.n.j_2 response) {
					Status status = (Status) response;
					status.o();
					if (status.p()) {
						runQuery(DriveManager.this);
					}
				}
			});
		}
	}
	
	public static void reconnect(DriveManager m) {m.connect();}
	public static void runQuery(DriveManager m) {m.queryFiles();}
	
	/**
	 * Needs appFolder to be set, because its id is read below; otherwise this throws a
	 * NullPointerException.
	 */
	public final void queryFiles() {
		// construct query for all .plist files
		List<e.f.a.a.f.p.f.g_2> sortFields = new ArrayList<>();
		String sortFieldName = ((e.f.a.a.f.o.h_2) e.f.a.a.f.p.e_2.a).a_4;
		sortFields.add(new e.f.a.a.f.p.f.g_2(sortFieldName, false));
		d_2 sortOrder = new d_2(sortFields, false);
		e.f.a.a.f.o.d_2 mimeTypeField = c_2.a;
		n.a(mimeTypeField, "Field may not be null.");
		n.a((Object) "application/x-plist", "Value may not be null.");
		v comparison = v.b;
		MetadataBundle mimeTypeBundle = MetadataBundle.r();
		mimeTypeBundle.a(mimeTypeField, "application/x-plist");
		e.f.a.a.f.p.f.c_2 equalsOp = new e.f.a.a.f.p.f.c_2<>(comparison, mimeTypeBundle);
		List<a> filters = new ArrayList<>();
		List<String> activeSpaces = Collections.emptyList();
		Set excludedIds = Collections.emptySet();
		n.a(equalsOp, "Filter may not be null.");
		if (!((Object) equalsOp instanceof r)) filters.add(equalsOp);
		v logicalOperator = v.c;
		p mimeTypeFilter = new p(logicalOperator, (Iterable) filters);
		ArrayList excludedList = new ArrayList<>(excludedIds);
		e.f.a.a.f.p.b qb = new e.f.a.a.f.p.b(mimeTypeFilter, null, sortOrder, activeSpaces, false, excludedList, false);

		// restrict the query to the app folder
		final e_2 gac = driveClient;
		DriveId folderId = ((e.f.a.a.i.f.e0) appFolder).a;
		filters = new ArrayList<>();
		activeSpaces = Collections.emptyList();
		excludedIds = Collections.emptySet();
		e.f.a.a.f.o.c_2 parentsField = c_2.b;
		n.a(parentsField, "Field may not be null.");
		n.a(folderId, "Value may not be null.");
		Set parents = Collections.singleton(folderId);
		MetadataBundle parentsBundle = MetadataBundle.r();
		parentsBundle.a(parentsField, parents);
		e.f.a.a.f.p.f.n inFolder = new e.f.a.a.f.p.f.n<>(parentsBundle);
		n.a(inFolder, "Filter may not be null.");
		if (!((Object) inFolder instanceof r)) filters.add(inFolder);
		// The MIME-type filter is carried into the folder query, so results must match both.
		p previousFilter = qb.a;
		if (previousFilter != null) {
			n.a(previousFilter, "Filter may not be null.");
			if (!((Object) previousFilter instanceof r)) filters.add(previousFilter);
		}
		// The page token and sort order are copied from the first query.
		String pageToken = qb.b;
		d_2 previousOrder = qb.c;
		v folderOperator = v.c;
		p folderFilter = new p(folderOperator, (Iterable) filters);
		excludedList = new ArrayList<>(excludedIds);
		qb = new e.f.a.a.f.p.b(folderFilter, pageToken, previousOrder, activeSpaces, false, excludedList, false);
		
		gac.a(new e.f.a.a.i.f.h_2(gac, qb)).a(new e.f.a.a.e.n.k_2() {
			@Override
			public void a(e.f.a.a.e.n.j_2 response) {
				e.f.a.a.e.n.j_2 rspns = (e.f.a.a.f.c_2.b) response;
				if (rspns.o().p()) {
					if (logsFolder != null)
						logsFolder.a();
					logsFolder = ((e.f.a.a.i.f.n) rspns).b;
					// repopulate specifiers from Drive
					pending.clear();
					fileIds.clear();
					for (e.f.a.a.f.j_2 file : logsFolder) {
						Date dt = TrackLogManager.parseFileDate(file.a());
						if (dt != null) {
							pending.add(file.a());
							fileIds.put(file.a(), file.a(c3.a));
						}
					}
					// The first successful query after connecting loads data. At startup it
					// uploads local-only logs first, which then triggers the refresh; startupFlag
					// is cleared so that happens once.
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
	 * Copies Drive logs that have no local file of the same name.
	 */
	public class DownloadLogsTask extends AsyncTask<ArrayList<String>, Integer, Boolean> {
		public ArrayList<String> pendingDownloads;
		
		@Override
		public void onPreExecute() {
			ArrayList<String> current = TrackLogManager.listLogFiles();
			pendingDownloads = new ArrayList<>(pending.size());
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
				// Each name here came from pending, so fileIds holds its id unless a requery ran
				// in between.
				final e.f.a.a.f.e_2 file = fileIds.get(fileName).p();
				// open for reading
				final e.f.a.a.e.n.j_2 lastResult = (e.f.a.a.f.c_2.a) ((e.f.a.a.i.f.a0) file).a(driveClient, 268435456, null).a();
				if (lastResult.o().p()) {
					File dest = new File(TappedApp.filesDir.getPath(), fileName);
					
					l rslts = (l)lastResult;
					w	meta = (w)rslts.b;
					try {
						InputStream inputStream = meta.b();
						OutputStream outputStream = new FileOutputStream(dest);
						byte[] buffer = new byte[4096];
						int bytesRead;
						while ((bytesRead = inputStream.read(buffer)) > 0) {
							outputStream.write(buffer, 0, bytesRead);
						}
						outputStream.close();
					} catch (IOException ex) {
						Log.e("Drive Manager", "Error while reading from the stream", ex);
						success = false;
					}
					meta.a(driveClient);
				} else {
					Log.e("Drive Manager", lastResult.o().c);
					success = false;
				}
			}
			return success;
		}
		@Override
		public void onPostExecute(Boolean result) {
			TappedApp.toggleSpinner(null);
			// Runs only while the client is still connected; ready is cleared so that a later
			// query loads data again.
			if (driveClient.g()) {
				driveClient.d();
				ready = false;
				TappedApp.mainActivity.setSeasonConfig(0);
			}
		}
	}
}
