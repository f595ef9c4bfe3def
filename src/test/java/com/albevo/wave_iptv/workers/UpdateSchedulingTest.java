/*
 * Checks two update paths that read the IPTVPrefs preferences. The boot receiver enqueues the
 * unique daily update work and records its next run time while auto-update is on, and cancels that
 * work once it is off. The start-up check starts the update service only when update-on-startup is
 * set, passing the series and films choices as extras.
 */
package com.albevo.wave_iptv.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.SessionManager2;

import com.albevo.wave_iptv.BootReceiver;
import com.albevo.wave_iptv.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The daily auto-update work (scheduled again after a boot while enabled, cancelled while off) and the
 * start-up update check.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSchedulingTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void aBootReschedulesTheDailyUpdateOnlyWhileEnabled() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        // Auto-update is set on at 03:30. The stored next run must then fall after now and at most
        // 24 hours ahead, because the next 03:30 is always within a day: about 23.5 hours away at
        // 04:00, or 30 minutes at 03:00.
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("auto_update", true).putInt("auto_update_hour", 3).putInt("auto_update_minute", 30).commit();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_update_work").get();
        assertEquals(1, works.size());
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());
        assertTrue(works.get(0).getTags().contains("auto_update"));
        long next = context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).getLong("next_auto_update", 0);
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 24 * 3600_000L);

        // With the flag off, a second boot cancels the work that the first boot enqueued.
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putBoolean("auto_update", false).commit();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_update_work").get().get(0).getState());
    }

    @Test
    public void theStartUpCheckStartsAManualUpdateOnlyWhenAsked() {
        // A saved session is set up first. The first call, made with start-up updates off, must
        // start no service.
        SessionManager2.getInstance(context).saveSession(1, 1);
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("update_on_startup", false).putBoolean("update_series", false).commit();
        UpdateService.checkForUpdates(context, false);
        assertNull(shadowOf((Application) context).getNextStartedService());

        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putBoolean("update_on_startup", true).commit();
        UpdateService.checkForUpdates(context, false);
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals("com.albevo.wave_iptv.UPDATE_ACTION", started.getAction());
        // Each default is the opposite of the expected value, so a missing extra fails its
        // assertion. Series follows its false preference, while films comes out true without being
        // set here.
        assertFalse(started.getBooleanExtra("update_series", true));
        assertTrue(started.getBooleanExtra("update_films", false));
    }
}
