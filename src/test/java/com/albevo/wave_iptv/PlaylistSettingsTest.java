/*
 * Robolectric tests that open the playlist settings screen inside SettingsActivity and drive it by
 * clicking its views, against a local IptvServer and the app database. setUp prepares a test
 * WorkManager, clears the UpdateRepository singleton, starts the server, inserts one user and two
 * playlists that point at it, and saves a session for that user with the first playlist. The tests
 * then check the saved preferences, the enqueued WorkManager jobs, the intents sent to
 * UpdateService and the visible UI state. Waits go through await, which keeps the main looper
 * idle-running while it polls. stop() shuts the server and clears the SessionManager2 singleton,
 * and DbTestSupport's @After then closes and deletes the database.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.data.SessionManager2;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.myapp.wave.R;

import db.UpdateRepository;
import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Playlist settings (job 23) and, from them, the playlist management (job 11), opened from the settings drawer. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistSettingsTest extends DbTestSupport {
    private IptvServer server;
    private long xtreamId;
    private long m3uId;

    @Before
    public void setUp() throws Exception {
        // The test WorkManager has to be in place before the scheduling that the tests trigger
        // calls WorkManager.getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context());
        // The UpdateRepository static instance is cleared by reflection so a value left by an
        // earlier test is not reused.
        Field repository = UpdateRepository.class.getDeclaredField("instance");
        repository.setAccessible(true);
        repository.set(null, null);
        // The playlists below are built from server.url(), so they point at whatever address this
        // server reports.
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        AppDatabase db = AppDatabase.getInstance(context());
        UserEntity user = new UserEntity();
        user.name = "Main";
        // DAO inserts go through off(), which runs them on DbTestSupport's single worker thread
        // and returns the new row id.
        long userId = off(() -> db.getUserDao().insertUser(user));
        PlaylistEntity xtream = new PlaylistEntity();
        xtream.name = "Stand-in";
        xtream.type = "id";
        xtream.serverUrl = server.url();
        xtream.username = "demo";
        xtream.password = "demo";
        xtream.userOwnerId = userId;
        // isActive is set only on the first playlist.
        xtream.isActive = true;
        xtreamId = off(() -> db.getPlaylistDao().insertPlaylist(xtream));
        PlaylistEntity m3u = new PlaylistEntity();
        m3u.name = "M3U";
        m3u.type = "M3U";
        // The M3U playlist points at the same server, through a get.php query carrying the demo
        // credentials.
        m3u.serverUrl = server.url() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
        m3u.userOwnerId = userId;
        m3uId = off(() -> db.getPlaylistDao().insertPlaylist(m3u));
        // The session starts on the first playlist. managePlaylistsOpensThePlaylistManagement
        // later expects it to switch to m3uId.
        SessionManager2.getInstance(context()).saveSession(userId, xtreamId);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // The SessionManager2 singleton is cleared so the next test's saveSession does not reuse a
        // manager from this test.
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
    }

    /**
     * Polls the condition every 5 ms, idling the main looper between checks so that posted UI work
     * and observers run. Fails with "timed out" once 20 seconds have passed.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private PlaylistSettingsFragment openPlaylistSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The drawer choice is simulated by calling onNavigationItemSelected directly. Idling the
        // looper lets the fragment change complete before the toolbar title is checked.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_playlist_settings));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.text_playlist_configuration), activity.toolbarTitle.getText().toString());
        return (PlaylistSettingsFragment) activity.fragmentManager.findFragmentById(R.id.settings_container);
    }

    private Intent lastStartedService() {
        Intent last = null;
        // Drains every service start that Robolectric recorded and returns the last one, or null
        // if there was none.
        for (Intent next; (next = shadowOf((Application) context()).getNextStartedService()) != null; ) last = next;
        return last;
    }

    /**
     * Searches the view tree depth-first and returns the first TimePicker found, or null.
     */
    private static TimePicker picker(View root) {
        if (root instanceof TimePicker) return (TimePicker) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TimePicker found = picker(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The auto-update time is saved and scheduled; update now runs with progress and the chosen categories; Stop stops it. */
    @Test
    public void updateNowShowsProgressStopStopsItAndTheAutoUpdateTimeIsScheduled() throws Exception {
        PlaylistSettingsFragment fragment = openPlaylistSettings();
        SharedPreferences prefs = context().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);

        // Tapping the row opens the time dialog. Confirming 05:30 should store hour 5 and minute
        // 30 and leave the unique work "auto_update_work" enqueued; its last entry is checked.
        fragment.autoUpdateTimeRow.performClick();
        AlertDialog timeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker time = picker(timeDialog.getWindow().getDecorView());
        time.setHour(5);
        time.setMinute(30);
        timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, prefs.getInt("auto_update_hour", -1));
        assertEquals(30, prefs.getInt("auto_update_minute", -1));
        List<WorkInfo> daily = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("auto_update_work").get();
        assertEquals(WorkInfo.State.ENQUEUED, daily.get(daily.size() - 1).getState());

        // The getBoolean defaults are the opposite of the expected values, so a missing key fails
        // the assertion.
        fragment.seriesCheckBox.performClick();
        assertFalse(prefs.getBoolean("update_series", true));
        assertTrue(prefs.getBoolean("update_channels", false));
        // A slow provider, so that Stop comes while the update runs.
        server.answerAfter(500);
        fragment.updateButton.performClick();
        // The update button only starts UpdateService with UPDATE_ACTION and the category choices
        // as extras. Robolectric records that start without running it, so the test builds the
        // service from the same intent and delivers the command itself.
        Intent request = lastStartedService();
        assertEquals("com.albevo.wave_iptv.UPDATE_ACTION", request.getAction());
        assertFalse(request.getBooleanExtra("update_series", true));

        ServiceController<UpdateService> controller = Robolectric.buildService(UpdateService.class, request).create();
        // Start id 1 goes to this update command; the stop command later uses start id 2 on the
        // same controller.
        controller.startCommand(0, 1);
        await(() -> fragment.updateInProgress);
        // Stop once the update runs its first step (a stop before that step is cleared by it).
        String starting = context().getString(R.string.update_starting);
        // Once the status differs from the update_starting text, the first step has run, and a
        // stop sent now is not cleared by it.
        await(() -> !starting.contentEquals(fragment.statusText.getText()));
        assertFalse(fragment.updateButton.isEnabled());
        assertEquals(View.VISIBLE, fragment.progressBar.getVisibility());
        assertEquals(View.VISIBLE, fragment.stopButton.getVisibility());
        // In this run, where series were unchecked, the series progress row is expected to stay
        // hidden.
        assertEquals(View.GONE, fragment.seriesProgressRow.getVisibility());

        // Stop also goes out as a service start, with STOP_UPDATE. It is delivered to the
        // controller that holds the running service.
        fragment.stopButton.performClick();
        Intent stop = lastStartedService();
        assertEquals("com.albevo.wave_iptv.STOP_UPDATE", stop.getAction());
        controller.withIntent(stop).startCommand(0, 2);
        await(() -> !fragment.updateInProgress);
        assertTrue(fragment.updateButton.isEnabled());
        assertEquals(View.GONE, fragment.stopButton.getVisibility());
        // After the stop, the latest dialog should carry the update_cancelled_by_user message.
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.update_cancelled_by_user), ((android.widget.TextView) result.findViewById(android.R.id.message)).getText().toString());
        controller.destroy();
    }

    /** From the settings: "manage playlists" opens the playlist management, where another playlist is made active. */
    @Test
    public void managePlaylistsOpensThePlaylistManagement() throws Exception {
        PlaylistSettingsFragment fragment = openPlaylistSettings();
        fragment.managePlaylistsButton.performClick();
        // The manage button starts PlaylistManagementActivity, and the test builds that activity
        // from the recorded intent.
        Intent next = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(PlaylistManagementActivity.class.getName(), next.getComponent().getClassName());

        PlaylistManagementActivity activity = Robolectric.buildActivity(PlaylistManagementActivity.class, next).setup().get();
        // The test waits until both playlists are loaded and row 1 is bound before clicking its
        // btnSetActive, and it expects that click to make m3uId active.
        await(() -> activity.adapter.items.size() == 2 && activity.recyclerView.findViewHolderForAdapterPosition(1) != null);
        activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnSetActive).performClick();
        await(() -> SessionManager2.getInstance(context()).getActivePlaylistId() == m3uId);
    }

    /** Rule: "every checked playlist" turns the active-only mode off and schedules each checked playlist's daily work. */
    @Test
    public void multiPlaylistAutoUpdateReplacesTheActiveOnlyScheduleWithOneWorkPerCheckedPlaylist() throws Exception {
        PlaylistSettingsFragment fragment = openPlaylistSettings();
        // Active-only starts switched on. Switching multi on turns it off and opens a dialog,
        // which is then confirmed.
        assertTrue(fragment.activeOnlySwitch.isChecked());
        fragment.multiSwitch.performClick();
        assertFalse(fragment.activeOnlySwitch.isChecked());
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = context().getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE);
        // Each playlist has its own key. The first playlist's key should be true and the M3U one's
        // false; the defaults are chosen so that a missing key fails.
        assertTrue(prefs.getBoolean("auto_update_multi_enabled_" + xtreamId, false));
        assertFalse(prefs.getBoolean("auto_update_multi_enabled_" + m3uId, true));
        WorkManager work = WorkManager.getInstance(context());
        // Work is enqueued asynchronously, so the test polls. get() throws checked exceptions,
        // which the supplier wraps in RuntimeException.
        await(() -> {
            try {
                return work.getWorkInfosForUniqueWork("auto_update_work_playlist_" + xtreamId).get().size() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Multi mode cancels the single daily work and enqueues none for the unchecked M3U
        // playlist.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("auto_update_work").get().get(0).getState());
        assertTrue(work.getWorkInfosForUniqueWork("auto_update_work_playlist_" + m3uId).get().isEmpty());
    }
}
