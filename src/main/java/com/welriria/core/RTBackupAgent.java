/*
 * Backs up the app's track-log plist files through the platform backup service. The class acts as
 * its own file-name filter, so onCreate lists only files in the app files directory named
 * TrackLog_*.plist and registers them under one helper key. Backup and restore then run the
 * standard helper while holding a shared lock.
 */
package com.welriria.core;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import com.welriria.app.TappedApp;

import app.data.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class RTBackupAgent extends BackupAgentHelper implements FilenameFilter {

    @Override
	public boolean accept(File dir, String name) {
		return dir.equals(TappedApp.filesDir) && name.startsWith("TrackLog_") && name.endsWith(".plist");
	}

	@Override
    public void onCreate() {
        try {
    		// The file list is fixed when the agent is created. Any exception here is printed and
    		// leaves no helper registered, so nothing is backed up.
    		String[] files = TappedApp.filesDir.list(this);
    		BackupHelper files1 = new FileBackupHelper(this, files);
            addHelper("logfiles", files1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        // Holds AppUtils.lock so backup and restore don't interleave with other code that
        // synchronises on it.
        synchronized (AppUtils.lock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        synchronized (AppUtils.lock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }
}
