/*
 * Tests the onboarding import: each test drives AppIntroActivity or a LoadM3UTask against a local
 * IPTV server serving its default data, waits for the task to finish, then counts the rows it
 * wrote for the playlist through raw SQL. Xtream accounts, M3U links, a panel that fails,
 * cancellation, a compressed XMLTV guide and a backup restore are covered. The session singleton
 * is reset after each test so the next one reads a fresh session.
 */
package com.albevo.wave_iptv.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.DbTestSupport;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.myapp.wave.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.data.SessionManager2;
import app.iptv.util.IptvUtils;
import app.onboarding.LoadM3UTask;
import app.onboarding.M3uImportRequest;
import iptvserver.IptvServer;

/** Playlists and guides imported from the IPTV stand-in server through the onboarding's LoadM3UTask; a backup restored from the onboarding button. */
@RunWith(RobolectricTestRunner.class)
public class ContentImportTest extends DbTestSupport {
    private IptvServer server;
    private AppIntroActivity activity;
    private AppDatabase db;

    @Before
    public void start() throws Exception {
        // Port 0, the server files under stubs/iptvserver and the data set named default.
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        // setup() runs create, start and resume, so the intro's views and fields exist before any
        // test touches them.
        activity = Robolectric.buildActivity(AppIntroActivity.class).setup().get();
        db = AppDatabase.getInstance(context());
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Cleared through reflection because imports and the guide test save a playlist into the
        // session.
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
    }

    /**
     * Polls up to 1500 times, each time draining the main looper then sleeping 10 ms, so results
     * posted to the main thread by background work get delivered; it fails with an AssertionError
     * after roughly 15 s of sleeping.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    private LoadM3UTask imported() throws InterruptedException {
        // Captured now, so a caller must wait for loadTask to be set first, as the short-link test
        // does; a null here would throw inside the condition.
        LoadM3UTask task = activity.loadTask;
        // FINISHED alone is not enough: the assertions also wait for the activity to clear
        // isImporting.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED && !activity.isImporting);
        return task;
    }

    private int count(String table, long playlistId) throws Exception {
        return off(() -> {
            // The table name is concatenated, only the playlist id is bound; callers pass fixed
            // table names.
            try (Cursor c = db.getOpenHelper().getReadableDatabase()
                    .query("SELECT COUNT(*) FROM " + table + " WHERE playlistId = ?", new Object[] {playlistId})) {
                // COUNT(*) always yields one row, so the first row is always there to read.
                c.moveToFirst();
                return c.getInt(0);
            }
        });
    }

    /**
     * Fails unless the most recent dialog exists and is showing, then returns the text of the
     * TextView with the given id inside it.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void xtreamAccountImportsItsCategoriesChannelsFilmsAndSeries() throws Exception {
        // Xtream import with the demo account; the trailing null and false are the remaining
        // connection arguments.
        activity.processXtreamConnection(server.url(), "demo", "demo", null, false);
        LoadM3UTask task = imported();

        PlaylistEntity playlist = off(() -> db.getPlaylistDao().getPlaylistById(task.playlistId));
        // The Xtream playlist is stored with type id, the M3U ones below with type M3U.
        assertEquals("id", playlist.type);
        assertEquals("demo", playlist.username);
        assertEquals(6, count("chaines_tv", task.playlistId));
        // The film batches may still be landing when the task reports its end.
        waitFor(() -> {
            try {
                return count("films", task.playlistId) == 5;
            } catch (Exception e) {
                // A failing count counts as not yet, so the poll retries instead of failing.
                return false;
            }
        });
        assertEquals(2, count("series", task.playlistId));
        assertEquals(7, count("groups", task.playlistId));
        // The import also makes the new playlist the session's current one.
        assertEquals(task.playlistId, SessionManager2.getInstance(context()).getPlaylistId());
    }

    @Test
    public void filmsAndChannelsBeforeALastItemWithoutANameAreSaved() throws Exception {
        // Built directly so JSON can be fed without the network; the user and playlist it writes
        // under are created first.
        LoadM3UTask task = new LoadM3UTask(activity);
        task.userId = off(() -> {
            UserEntity user = new UserEntity();
            user.name = "Me";
            return db.getUserDao().insertUser(user);
        });
        task.playlistId = off(() -> {
            PlaylistEntity p = new PlaylistEntity();
            p.userOwnerId = task.userId;
            p.name = "Short";
            p.type = "id";
            return db.getPlaylistDao().insertPlaylist(p);
        });
        // The second film and channel have no name; only the first of each must be saved, so the
        // nameless last item is dropped without losing what came before it.
        JSONArray films = new JSONArray("[{\"stream_id\": 1, \"name\": \"One\"}, {\"stream_id\": 2}]");
        JSONArray channels = new JSONArray("[{\"stream_id\": 5, \"name\": \"Five\"}, {\"stream_id\": 6}]");
        offRun(() -> {
            task.processFilmsJson(films, new HashMap<>());
            task.processLiveJson(channels, new HashMap<>());
        });
        assertEquals(1, count("films", task.playlistId));
        assertEquals(1, count("chaines_tv", task.playlistId));
    }

    @Test
    public void m3uShortLinkIsResolvedAndParsedIntoGroupsChannelsFilmsAndSeries() throws Exception {
        // The short link redirects to the playlist file, and resolveShortUrl returns the final
        // address.
        assertEquals(server.url() + "/playlist.m3u", off(() -> activity.resolveShortUrl(server.url() + "/s/demo")));
        activity.processUrlConnection(server.url() + "/s/demo", null);
        // processUrlConnection starts the task later, so loadTask is awaited before imported()
        // reads it.
        waitFor(() -> activity.loadTask != null);
        LoadM3UTask task = imported();

        PlaylistEntity playlist = off(() -> db.getPlaylistDao().getPlaylistById(task.playlistId));
        assertEquals("M3U", playlist.type);
        assertEquals(6, count("chaines_tv", task.playlistId));
        assertEquals(5, count("films", task.playlistId));
        assertEquals(2, count("series", task.playlistId));
        // Episodes are only required to be present, not a fixed number.
        assertTrue(count("episodes", task.playlistId) > 0);
    }

    @Test
    public void accountStatusAndAuthErrorsStopTheImportWithTheAuthenticationDialog() throws Exception {
        // The banned account is refused by its account status before anything is saved.
        activity.processXtreamConnection(server.url(), "banned", "banned", null, false);
        imported();
        assertEquals("Votre compte a été suspendu", dialogText(R.id.tvAuthErrorMessage));
        // No playlist row remains after a refused import.
        assertEquals(0, off(() -> db.getPlaylistDao().countPlaylists()).intValue());

        // Closing the dialog and draining the looper lets the next import open its own dialog,
        // which dialogText then reads.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelAuth).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A wrong password yields the connection error details text, a different message from the
        // suspended account's.
        activity.processXtreamConnection(server.url(), "demo", "wrong", null, false);
        imported();
        assertEquals(activity.getString(R.string.auth_server_connection_error_details), dialogText(R.id.tvAuthErrorMessage));
    }

    @Test
    public void anXtreamPanelAnswering404FallsBackToTheRawM3u() throws Exception {
        LoadM3UTask task = new LoadM3UTask(activity);
        // Set by hand as the activity would, so imported() finds this task and waits for
        // isImporting to be cleared.
        activity.loadTask = task;
        activity.isImporting = true;
        // The panel URL answers 404, so the import falls back to the M3U URL passed with it.
        task.execute(new M3uImportRequest("Blocked", "id", server.url() + "/playlist.m3u", server.url() + "/panel", "demo", "demo", null));
        imported();

        PlaylistEntity playlist = off(() -> db.getPlaylistDao().getPlaylistById(task.playlistId));
        // The fallback is recorded as an M3U playlist even though the request was of type id.
        assertEquals("M3U", playlist.type);
        assertEquals(6, count("chaines_tv", task.playlistId));
    }

    @Test
    public void stopCancelsTheRunningImport() throws Exception {
        activity.processXtreamConnection(server.url(), "demo", "demo", null, false);
        LoadM3UTask task = activity.loadTask;
        activity.findViewById(R.id.btnStopLoading).performClick();
        // The stop button asks for confirmation; only the confirm button cancels.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Draining once more lets the cancellation's main-thread cleanup clear loadTask and
        // isImporting.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the AsyncTask's own flag and the task's cancelled field must be set.
        assertTrue(task.isCancelled() && task.cancelled);
        assertNull(activity.loadTask);
        assertFalse(activity.isImporting);
    }

    @Test
    public void theGuideIsImportedInTheBackgroundFromAGzipXmltv() throws Exception {
        long playlistId = off(() -> {
            UserEntity user = new UserEntity();
            user.name = "Me";
            long userId = db.getUserDao().insertUser(user);
            PlaylistEntity p = new PlaylistEntity();
            p.userOwnerId = userId;
            p.name = "Guide";
            p.type = "M3U";
            p.serverUrl = server.url() + "/playlist.m3u";
            // Only the guide URL points at a gzip file; the session is saved so the guide run
            // finds this playlist.
            p.epgUrl = server.url() + "/epg.xml.gz";
            p.addedDate = new Date();
            long id = db.getPlaylistDao().insertPlaylist(p);
            SessionManager2.getInstance(context()).saveSession(userId, id);
            return id;
        });
        activity.startEpgProcessing(1);
        // epgDone is set when the background guide import ends.
        waitFor(() -> activity.epgDone);
        // The stand-in serves its guide for four days around today.
        assertEquals(4 * 33, count("epg", playlistId));
    }

    @Test
    public void aBackupPickedFromTheOnboardingButtonIsRestoredAndTheAppRestarts() throws Exception {
        long playlistId = off(() -> {
            UserEntity user = new UserEntity();
            user.name = "Me";
            PlaylistEntity p = new PlaylistEntity();
            p.userOwnerId = db.getUserDao().insertUser(user);
            p.name = "Saved";
            p.type = "M3U";
            return db.getPlaylistDao().insertPlaylist(p);
        });
        // The backup is taken while the playlist exists, then the playlist is deleted so only the
        // restore can bring it back.
        File backup = off(() -> IptvUtils.createBackup(context()));
        offRun(() -> db.getPlaylistDao().deletePlaylist(playlistId));

        // The connection menu is the first slide when the welcome slide is skipped.
        activity = Robolectric.buildActivity(AppIntroActivity.class,
                new Intent(context(), AppIntroActivity.class).putExtra("skip_welcome_slide", true)).setup().get();
        // The activity built above replaces the one from start().
        activity.connectionMenuFragment.restoreBackupButton.performClick();
        // The restore button asks for a document through startActivityForResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());
        // Answers the picker with the backup file's URI as if the user had chosen it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // Restore runs in the background; the restart intent appears once it is done.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The deleted playlist is back under its original id and name.
        assertEquals("Saved", off(() -> AppDatabase.getInstance(context()).getPlaylistDao().getPlaylistById(playlistId)).name);
    }
}
