package com.albevo.wave_iptv.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.SessionManager2;
import app.iptv.util.UpdateMode;
import app.iptv.util.UpdateStateGuard;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Paths;
import java.util.concurrent.Executors;

/** The scheduled auto-update work imports the active Xtream playlist's content from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWorkerTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private IptvServer server;

    @Test
    public void theScheduledWorkRunsTheContentUpdate() throws Exception {
        long[] ids = activePlaylistOnline();
        UpdateWorker worker = TestWorkerBuilder.from(context, UpdateWorker.class, Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), run(worker));
        AppDatabase db = AppDatabase.getInstance(context);
        int[] counts = new int[2];
        Thread check = new Thread(() -> {
            counts[0] = db.getFilmDao().getFilmIds(ids[0], ids[1]).size();
            counts[1] = db.getChaineTVDao().getIdsInPlaylist(ids[0], ids[1]).size();
        });
        check.start();
        check.join();
        assertTrue(counts[0] > 0);
        assertTrue(counts[1] > 0);
    }

    @Test
    public void aWorkPastItsRetryLimitFailsAndFreesTheUpdateGuard() throws Exception {
        activePlaylistOnline();
        UpdateWorker worker = TestWorkerBuilder.from(context, UpdateWorker.class, Executors.newSingleThreadExecutor())
                .setRunAttemptCount(121).build();
        assertEquals(ListenableWorker.Result.failure(), run(worker));
        assertTrue(UpdateStateGuard.tryAcquire(UpdateMode.MANUAL));
        UpdateStateGuard.resetState(UpdateMode.MANUAL);
    }

    private static ListenableWorker.Result run(UpdateWorker worker) throws InterruptedException {
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        Thread work = new Thread(() -> result[0] = worker.doWork());
        work.start();
        work.join(120_000);
        return result[0];
    }

    private long[] activePlaylistOnline() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        long[] ids = new long[2];
        Thread setup = new Thread(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            UserEntity user = new UserEntity();
            user.name = "Main";
            ids[0] = db.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Stand-in";
            playlist.type = "id";
            playlist.serverUrl = server.url();
            playlist.username = "demo";
            playlist.password = "demo";
            playlist.userOwnerId = ids[0];
            ids[1] = db.getPlaylistDao().insertPlaylist(playlist);
            SessionManager2.getInstance(context).saveSession(ids[0], ids[1]);
        });
        setup.start();
        setup.join();
        // The device is online: the active network has internet access.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return ids;
    }

    @After
    public void stop() {
        server.stop();
    }
}
