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

import api.XtreamClient;

import app.progress.ProgressThrottle;
import app.update.ContentImporter;
import app.update.EpgUpdateResult;
import app.update.ProgressReporter;

import com.sun.net.httpserver.HttpServer;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;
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

    @Test
    public void aGuideWhoseGzipIsCorruptIsFetchedAgainUncompressed() throws Exception {
        long[] ids = activePlaylistOnline();
        // A panel that sends the stand-in's guide as is, and gzipped with a wrong check sum when
        // gzip is accepted.
        HttpURLConnection plain = (HttpURLConnection) new URL(server.url() + "/xmltv.php?username=demo&password=demo").openConnection();
        byte[] xml = plain.getInputStream().readAllBytes();
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(xml);
        }
        byte[] corrupt = gzipped.toByteArray();
        corrupt[corrupt.length - 8] ^= 1;
        HttpServer panel = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        panel.createContext("/xmltv.php", exchange -> {
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            boolean gzip = accept != null && accept.contains("gzip");
            if (gzip) exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            byte[] body = gzip ? corrupt : xml;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        panel.start();
        try {
            AppDatabase db = AppDatabase.getInstance(context);
            XtreamClient client = new XtreamClient("http://127.0.0.1:" + panel.getAddress().getPort(), "demo", "demo");
            ContentImporter importer = new ContentImporter(context, db, client, ids[0], ids[1], Executors.newSingleThreadExecutor());
            EpgUpdateResult[] result = new EpgUpdateResult[1];
            Thread update = new Thread(() -> {
                result[0] = importer.updateEpgChunked(0, new ProgressThrottle() {
                    public boolean canContinue(long startTimeMs) { return true; }
                    public void saveCheckpoint(int processedCount, int insertedCount) { }
                }, new ProgressReporter() {
                    public boolean isActive() { return true; }
                    public void report(int percent, String json) { }
                });
            });
            update.start();
            update.join(120_000);
            assertTrue(String.valueOf(result[0].reason), result[0].success);
            assertTrue(result[0].processed > 0);
        } finally {
            panel.stop(0);
        }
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
