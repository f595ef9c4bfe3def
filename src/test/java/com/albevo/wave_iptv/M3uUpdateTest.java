/*
 * Tests updates of an M3U playlist served by a local IptvServer whose data set can be switched
 * between updates. Each test builds its own fixture: a test WorkManager, the server with its
 * "default" data, and a user and M3U playlist pointing at get.php and xmltv.php, saved as the
 * session. A receiver collects every UPDATE_COMPLETE broadcast. Manual updates are UpdateService
 * commands judged by the success extra of the newest completion. The scheduled path calls
 * UpdateWorker.doWork on its own thread. Database calls go through onDb on a new thread each time,
 * and teardown closes and clears the database and session singletons, then deletes the database
 * file.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.SessionManager2;
import broadcast.BroadcastHelper;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.workers.UpdateWorker;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Content updates of an M3U playlist from the stand-in provider's get.php: manual (UpdateService) and scheduled (UpdateWorker). */
@RunWith(RobolectricTestRunner.class)
public class M3uUpdateTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private IptvServer server;
    private long userId;
    private long playlistId;
    /**
     * UPDATE_COMPLETE intents in arrival order; runManualUpdate reads the newest one.
     */
    private final List<Intent> completions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Sets up the test WorkManager, so app code that asks WorkManager for its instance finds
        // one.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        onDb(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            UserEntity user = new UserEntity();
            user.name = "Main";
            userId = db.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Stand-in M3U";
            playlist.type = "M3U";
            playlist.serverUrl = server.url() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
            playlist.epgUrl = server.url() + "/xmltv.php?username=demo&password=demo";
            playlist.userOwnerId = userId;
            playlistId = db.getPlaylistDao().insertPlaylist(playlist);
            SessionManager2.getInstance(context).saveSession(userId, playlistId);
            return null;
        });
        // The receiver is registered before any update runs, so no completion is missed.
        BroadcastHelper.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                completions.add(intent);
            }
        }, new IntentFilter("com.albevo.wave_iptv.UPDATE_COMPLETE"));
    }

    /**
     * Starts one update command and polls every 20 ms for up to 60 seconds until a new completion
     * arrives. For example, on the second run before is 1, and completions.get(1) is read. The
     * result is that intent's success extra, which is false when the extra is missing.
     */
    private boolean runManualUpdate(ServiceController<UpdateService> controller) throws Exception {
        int before = completions.size();
        controller.withIntent(new Intent(context, UpdateService.class).setAction("com.albevo.wave_iptv.UPDATE_ACTION")).startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 60_000;
        while (completions.size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no UPDATE_COMPLETE", completions.size() > before);
        return completions.get(completions.size() - 1).getBooleanExtra("success", false);
    }

    /**
     * Runs the query on a new thread and joins it; the one-element array carries the result out of
     * the lambda. An exception is rethrown only on that thread, so the caller then gets null.
     */
    private <T> T onDb(Callable<T> query) throws Exception {
        Object[] out = new Object[1];
        Thread t = new Thread(() -> {
            try {
                out[0] = query.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    @Test
    public void aManualUpdateRefreshesTheM3uAndKeepsFavouritesAndProgress() throws Exception {
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class).create();
        // The first update fills the database from the "default" data before the baseline is
        // taken.
        assertTrue(runManualUpdate(controller));
        AppDatabase db = AppDatabase.getInstance(context);
        FilmDao films = db.getFilmDao();
        // Baseline film count N. Film 206 is absent and channel 102 is "World Report" in this
        // data.
        int count = onDb(() -> films.getFilmIds(userId, playlistId).size());
        assertTrue(count > 0);
        assertFalse(onDb(() -> films.getFilmIds(userId, playlistId).contains(206)));
        assertEquals("World Report", onDb(() -> db.getChaineTVDao().findByIdInPlaylist(102, userId, playlistId).nom));
        int favourite = onDb(() -> films.getFilmIds(userId, playlistId).get(0));
        // Marks the first film as a favourite and sets its progress to 4200, adds film 999, which
        // the server does not list, and adds an unused VOD group whose id is returned.
        long emptyGroup = onDb(() -> {
            db.getMovieFavoriteDao().saveFavoriteMovie(new MovieFavoriteEntity(userId, playlistId, favourite));
            films.updateProgress(favourite, 4200);
            // A film the provider no longer lists.
            FilmEntity gone = new FilmEntity();
            gone.id = 999;
            gone.userId = userId;
            gone.playlistId = playlistId;
            gone.nom = "Gone";
            gone.urlStream = server.url() + "/movie/demo/demo/999.mp4";
            films.insertFilm(gone);
            // A provider group that no entry uses any more.
            GroupEntity empty = new GroupEntity();
            empty.playlistId = playlistId;
            empty.originalName = "Empty";
            empty.type = "VOD";
            return db.getGroupDao().insertGroup(empty);
        });

        // Switches the server to the "update" data set for the second run.
        server.useData("update");
        assertTrue(runManualUpdate(controller));
        assertTrue(onDb(() -> films.getFilmIds(userId, playlistId).contains(206)));
        // Film 999 made the count N+1 before the update; the update removes 999 and adds 206, so
        // the count stays N+1.
        assertEquals(count + 1, (int) onDb(() -> films.getFilmIds(userId, playlistId).size()));
        assertNull(onDb(() -> films.findOneInRange(999, userId, playlistId)));
        // Both the film that is no longer listed and the group with no entries are gone.
        assertNull(onDb(() -> db.getGroupDao().findById(emptyGroup)));
        assertEquals("World Report HD", onDb(() -> db.getChaineTVDao().findByIdInPlaylist(102, userId, playlistId).nom));
        // The favourite and the 4200 progress survive, while channel 102 takes its new name.
        assertTrue(onDb(() -> db.getMovieFavoriteDao().isFavoriteMovie(favourite, userId, playlistId)));
        assertEquals(4200L, (long) onDb(() -> films.findOneInRange(favourite, userId, playlistId).filmProgress));
        controller.destroy();
    }

    @Test
    public void aFailedDownloadReportsFailureAndKeepsTheContent() throws Exception {
        // One successful update first, so there is content that the failed run must keep.
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class).create();
        assertTrue(runManualUpdate(controller));
        AppDatabase db = AppDatabase.getInstance(context);
        int count = onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).size());
        onDb(() -> {
            PlaylistEntity playlist = db.getPlaylistDao().getPlaylistById(playlistId);
            // Points the playlist at a path the server does not serve.
            playlist.serverUrl = server.url() + "/missing.m3u";
            db.getPlaylistDao().updatePlaylist(playlist);
            return null;
        });
        // The failed run reports success false, and the film count stays the same.
        assertFalse(runManualUpdate(controller));
        assertEquals(count, (int) onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).size()));
        controller.destroy();
    }

    @Test
    public void theScheduledWorkRefreshesTheM3u() throws Exception {
        // Gives the active network the INTERNET capability, so it reports internet access.
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        UpdateWorker worker = TestWorkerBuilder.from(context, UpdateWorker.class, Executors.newSingleThreadExecutor()).build();
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        // doWork runs on a separate thread that is joined for up to 120 seconds; if it has not
        // finished, result[0] is still null and the assertion fails.
        Thread work = new Thread(() -> result[0] = worker.doWork());
        work.start();
        work.join(120_000);
        assertEquals(ListenableWorker.Result.success(), result[0]);
        AppDatabase db = AppDatabase.getInstance(context);
        // The scheduled run must leave film 201, channel 102 as "World Report" and at least one
        // series stored.
        assertTrue(onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).contains(201)));
        assertEquals("World Report", onDb(() -> db.getChaineTVDao().findByIdInPlaylist(102, userId, playlistId).nom));
        assertTrue(onDb(() -> db.getSerieDao().getRemoteIds(userId, playlistId).size()) > 0);
    }

    @After
    public void stop() throws Exception {
        // Stops the server, closes and clears the static database and session singletons, then
        // deletes the database file, so the next test starts without these rows.
        server.stop();
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        AppDatabase open = (AppDatabase) db.get(null);
        if (open != null) open.close();
        db.set(null, null);
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        context.deleteDatabase("iptv_database");
    }
}
