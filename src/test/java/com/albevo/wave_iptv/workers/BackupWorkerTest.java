/*
 * Checks that auto-backup scheduling enqueues one unique work item when enabled and cancels it
 * when disabled. It then runs the worker itself and expects exactly one non-empty file named with
 * the backup prefix in the backups folder.
 */
package com.albevo.wave_iptv.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.albevo.wave_iptv.DbTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

/** The automatic backup: scheduled only when enabled, and each run writes a backup file. */
@RunWith(RobolectricTestRunner.class)
public class BackupWorkerTest extends DbTestSupport {

    @Test
    public void theScheduledBackupWritesABackupFile() throws Exception {
        Context context = context();
        // The test WorkManager must be initialised before any schedule call or
        // WorkManager.getInstance lookup.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        BackupWorker.Companion.schedule(context, true, 6L);
        List<WorkInfo> scheduled = WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_backup_work").get();
        assertEquals(1, scheduled.size());
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.get(0).getState());
        // Scheduling again with the flag off cancels the work enqueued just above.
        BackupWorker.Companion.schedule(context, false, 24L);
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_backup_work").get().get(0).getState());

        // The worker is built and run directly, outside WorkManager, so the cancelled schedule
        // does not affect this run. doWork goes through the base class's off helper.
        BackupWorker worker = TestWorkerBuilder.from(context, BackupWorker.class, Executors.newSingleThreadExecutor()).build();
        ListenableWorker.Result result = off(worker::doWork);

        assertEquals(ListenableWorker.Result.success(), result);
        File[] backups = new File(context.getFilesDir(), "backups").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().startsWith("wave_backup_") && backups[0].length() > 0);
    }
}
