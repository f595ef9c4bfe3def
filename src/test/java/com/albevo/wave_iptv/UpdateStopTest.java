/*
 * Starts a manual update in UpdateService against a local IptvServer playlist and sends a stop
 * request while it runs. After the stop, the service must have cleared its updating flag, recorded
 * the stop, broadcast a failed completion with the cancelled-by-user message and reset the
 * is_updating preference. setUp starts the server and stores one user and one playlist with a
 * saved session on a separate thread. It also registers a receiver through BroadcastHelper that
 * sorts completion and status broadcasts into two lists the test reads.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.SessionManager2;
import broadcast.BroadcastHelper;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Stop during a manual update of the stand-in's Xtream playlist (a class of its own: the app keeps its singletons in statics). */
@RunWith(RobolectricTestRunner.class)
public class UpdateStopTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private IptvServer server;
    /**
     * Written by the setup thread and read only after join.
     */
    private long userId;
    private long playlistId;
    /**
     * Filled by the receiver: completion intents in arrival order, and each status broadcast's
     * progress extra, or -1 when it has none.
     */
    private final List<Intent> completions = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The test WorkManager is initialised before the service exists, so any work the update
        // schedules goes to it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        // The database and session setup runs on its own thread, and join waits for it, so userId
        // and playlistId are set before the test body reads them.
        Thread setup = new Thread(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            UserEntity user = new UserEntity();
            user.name = "Main";
            userId = db.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Stand-in";
            playlist.type = "id";
            playlist.serverUrl = server.url();
            playlist.username = "demo";
            playlist.password = "demo";
            playlist.userOwnerId = userId;
            playlistId = db.getPlaylistDao().insertPlaylist(playlist);
            SessionManager2.getInstance(context).saveSession(userId, playlistId);
        });
        setup.start();
        setup.join();
        // Only the update-complete and update-status actions reach the receiver.
        IntentFilter filter = new IntentFilter("com.albevo.wave_iptv.UPDATE_COMPLETE");
        filter.addAction("com.albevo.wave_iptv.UPDATE_STATUS");
        BroadcastHelper.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any action ending in UPDATE_COMPLETE counts as a completion; the only other
                // action this filter admits is the status update.
                if (intent.getAction().endsWith("UPDATE_COMPLETE")) completions.add(intent);
                else progress.add(intent.getIntExtra("progress", -1));
            }
        }, filter);
    }

    @Test
    public void stopCancelsARunningUpdate() throws Exception {
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class).create();
        UpdateService service = controller.get();
        Intent request = new Intent(context, UpdateService.class).setAction("com.albevo.wave_iptv.UPDATE_ACTION");
        // Start id 1 launches the update; the loop then waits up to 20 seconds for isUpdating,
        // idling the main looper between 2 ms sleeps.
        controller.withIntent(request).startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 20_000;
        while (!service.isUpdating && System.currentTimeMillis() < deadline) {
            Thread.sleep(2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.isUpdating);
        // The stop arrives as a second start command, with id 2; no idling follows it, so
        // isUpdating, stopRequested and the cancelled completion must all be in place once this
        // call returns.
        controller.withIntent(new Intent(context, UpdateService.class).setAction("com.albevo.wave_iptv.STOP_UPDATE")).startCommand(0, 2);
        assertFalse(service.isUpdating);
        assertTrue(service.stopRequested);
        assertFalse(completions.isEmpty());
        Intent last = completions.get(completions.size() - 1);
        // A default of true makes a missing success extra fail the check.
        assertFalse(last.getBooleanExtra("success", true));
        assertEquals(context.getString(com.myapp.wave.R.string.update_cancelled_by_user), last.getStringExtra("message"));
        // A default of true likewise means the flag must be present and false.
        assertFalse(context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).getBoolean("is_updating", true));
        controller.destroy();
    }

    /**
     * Stops the server after each test, whether it passed or failed.
     */
    @After
    public void stop() {
        server.stop();
    }
}
