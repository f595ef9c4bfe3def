/*
 * Runs two manual updates through UpdateService against a local IptvServer and checks what lands
 * in the database. The first import must bring films, a channel named World Report and live guide
 * rows, but no film 206. After the server switches to its update data set, the second run must add
 * film 206 as one more film, rename channel 102 and keep a favourite marked between the runs.
 * setUp stores a user, playlist and session and registers a receiver that collects completion and
 * status broadcasts. runManualUpdate waits on that list, and onDb runs each database query on a
 * fresh thread.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import com.albevo.wave_iptv.entity.MovieFavoriteEntity;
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

/** Content updates of an Xtream playlist from the stand-in provider through UpdateService. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private IptvServer server;
    private long userId;
    private long playlistId;
    private final List<Intent> completions = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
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
        IntentFilter filter = new IntentFilter("com.albevo.wave_iptv.UPDATE_COMPLETE");
        filter.addAction("com.albevo.wave_iptv.UPDATE_STATUS");
        BroadcastHelper.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction().endsWith("UPDATE_COMPLETE")) completions.add(intent);
                else progress.add(intent.getIntExtra("progress", -1));
            }
        }, filter);
    }

    /** Runs a manual update (films, series, channels and guide) and waits for its completion. */
    private Intent runManualUpdate(ServiceController<UpdateService> controller) throws Exception {
        // Counting completions before the request lets the loop wait for a new one, so the first
        // run's completion is not mistaken for the second run's.
        int before = completions.size();
        Intent request = new Intent(context, UpdateService.class).setAction("com.albevo.wave_iptv.UPDATE_ACTION");
        controller.withIntent(request).startCommand(0, 1);
        // Waits up to 60 seconds, idling the main looper every 20 ms so posted work and broadcasts
        // are delivered.
        long deadline = System.currentTimeMillis() + 60_000;
        while (completions.size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no UPDATE_COMPLETE", completions.size() > before);
        // The newest completion belongs to this run.
        return completions.get(completions.size() - 1);
    }

    /**
     * Runs the query on a new thread and joins it; join makes the write to out[0] visible here,
     * and the one-element array carries the result out because a lambda cannot assign a local
     * variable.
     */
    private <T> T onDb(java.util.concurrent.Callable<T> query) throws Exception {
        Object[] out = new Object[1];
        Thread t = new Thread(() -> {
            try {
                out[0] = query.call();
            } catch (Exception e) {
                // The checked exception is wrapped because Runnable.run cannot throw it.
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join();
        @SuppressWarnings("unchecked") T result = (T) out[0];
        return result;
    }

    @Test
    public void aManualUpdateBringsTheProviderChangesInAndKeepsFavourites() throws Exception {
        // One controller serves both runs, so the second update is a further start command to the
        // same service instance.
        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class).create();
        assertTrue(runManualUpdate(controller).getBooleanExtra("success", false));
        AppDatabase db = AppDatabase.getInstance(context);
        // films is the count after the first import and the baseline for the later plus-one check.
        int films = onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).size());
        assertTrue(films > 0);
        assertEquals("World Report", onDb(() -> db.getChaineTVDao().findByIdInPlaylist(102, userId, playlistId).nom));
        // Film 206 must be absent after the default data, so its later arrival can only come from
        // the update data set.
        assertFalse(onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).contains(206)));
        assertTrue(onDb(() -> app.iptv.util.IptvUtils.hasLiveEpgRows(db, playlistId)));
        // The first id in the list is marked as a favourite before the second update.
        int favourite = onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).get(0));
        onDb(() -> {
            db.getMovieFavoriteDao().saveFavoriteMovie(new MovieFavoriteEntity(userId, playlistId, favourite));
            return null;
        });
        // Some status broadcast must have reported progress 100 during the first run.
        assertTrue(progress.contains(100));

        // useData switches the server to its update data set; the next run must bring those
        // changes in.
        server.useData("update");
        assertTrue(runManualUpdate(controller).getBooleanExtra("success", false));
        assertTrue(onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).contains(206)));
        // For example, 5 films after the first import must become exactly 6 now, so the count
        // grows by one with 206 included.
        assertEquals(films + 1, (int) onDb(() -> db.getFilmDao().getFilmIds(userId, playlistId).size()));
        assertEquals("World Report HD", onDb(() -> db.getChaineTVDao().findByIdInPlaylist(102, userId, playlistId).nom));
        // The favourite row must survive the update, and the film it points at must still exist.
        assertTrue(onDb(() -> db.getMovieFavoriteDao().isFavoriteMovie(favourite, userId, playlistId)));
        assertNotNull(onDb(() -> db.getFilmDao().getFilmById(favourite)));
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
