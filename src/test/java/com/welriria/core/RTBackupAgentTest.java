package com.welriria.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.os.ParcelFileDescriptor;

import com.welriria.activity.IconViewController;
import com.welriria.app.TappedApp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RTBackupAgentTest.ShadowFileBackup.class)
public class RTBackupAgentTest {

    /** The platform's native part of FileBackupHelper: each file whole, under its key. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackup {
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
            for (int i = 0; i < files.length; i++) {
                byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }
    }

    @Test
    public void theBackupTheAppAsksForHoldsTheTrackLogs() throws Exception {
        byte[] log = "<plist version=\"1.0\"><dict/></plist>".getBytes();
        Files.write(new File(TappedApp.filesDir, "TrackLog_2026-12-20.plist").toPath(), log);
        Files.write(new File(TappedApp.filesDir, "TicketList.plist").toPath(), log);

        Robolectric.buildActivity(IconViewController.class).setup();
        assertTrue(shadowOf(new BackupManager(TappedApp.appContext)).isDataChanged());

        // The backup system creates the agent the manifest names and asks it for the data.
        String name = TappedApp.appContext.getApplicationInfo().backupAgentName;
        BackupAgent agent = Robolectric.buildBackupAgent(Class.forName(name).asSubclass(BackupAgent.class)).create().get();
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        File state = new File(TappedApp.appContext.getCacheDir(), "backup.state");
        agent.onBackup(null, data, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE));
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput)Shadow.extract(data)).getEntities();
        assertEquals(1, entities.size());
        assertEquals("logfiles:TrackLog_2026-12-20.plist", entities.get(0).key());
        assertArrayEquals(log, entities.get(0).data());
    }
}
