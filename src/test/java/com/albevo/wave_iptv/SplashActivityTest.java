/*
 * Starts SplashActivity under Robolectric from different stored states and checks which activity
 * it launches next. resetSingletons closes and nulls the AppDatabase and SessionManager2
 * singletons and deletes the database before and after each test, so every test begins from an
 * empty install. runSplash pumps the main looper until the activity records pendingNavigation,
 * lets the remaining delays run out and returns the started intent. Stored profiles and playlists
 * are written on a worker thread, and the expected target class names come from constants on
 * SplashActivity.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.data.SessionManager2;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.myapp.wave.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executors;

/** The launcher, as a user starts it: splash, then the screen the stored state leads to. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    @After
    public void resetSingletons() throws Exception {
        // The open database is closed before its static is cleared and the file is deleted, so no
        // open handle is left on the deleted file.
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

    /** Runs the splash until it has left for the next screen, and returns that screen's intent. */
    private Intent runSplash(SplashActivity activity) throws Exception {
        // Polls for up to 10 seconds; each pass runs posted main-thread work, then sleeps 20 ms to
        // give other threads time.
        long deadline = System.currentTimeMillis() + 10_000;
        while (activity.pendingNavigation == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("the splash never decided where to go", activity.pendingNavigation);
        // Advancing the looper clock by 5 seconds runs any delayed navigation still pending, after
        // which the activity must be finishing and its next started intent is the target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private void storeProfileWithPlaylist(boolean keepSession) throws Exception {
        // The database writes run on a separate thread, and get() blocks until they finish,
        // rethrowing any failure wrapped in an ExecutionException.
        Executors.newSingleThreadExecutor().submit(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            UserEntity user = new UserEntity();
            user.name = "Main";
            long userId = db.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Home";
            playlist.type = "M3U";
            playlist.serverUrl = "http://127.0.0.1:8080/get.php";
            playlist.userOwnerId = userId;
            long playlistId = db.getPlaylistDao().insertPlaylist(playlist);
            // With keepSession false, the profile and playlist are stored but no session is saved.
            if (keepSession) {
                SessionManager2.getInstance(context).saveSession(userId, playlistId);
            }
            return null;
        }).get();
        // The first test shows that this dialog holds startup back, so marking it as shown lets
        // later starts proceed straight away.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tv_recommendation_shown", true).apply();
    }

    @Test
    public void freshInstallShowsTheTvRecommendationOnceThenOpensTheOnboarding() throws Exception {
        // On a fresh install, setup() leaves the recommendation dialog up and no navigation
        // chosen; the OK click must release startup and store the shown flag.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertNull("startup waits for the dialog", activity.pendingNavigation);
        dialog.findViewById(R.id.btnTvRecommendationOk).performClick();

        Intent next = runSplash(activity);
        assertEquals(SplashActivity.ONBOARDING, next.getComponent().getClassName());
        assertTrue(context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("tv_recommendation_shown", false));
    }

    @Test
    public void secondStartWithProfileAndPlaylistOpensTheStartupScreen() throws Exception {
        storeProfileWithPlaylist(true);
        // With startup_screen set to "epg", the splash must open the GUIDE class with navigateTo
        // "epg" and set navigationState to 2.
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putString("startup_screen", "epg").apply();

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = runSplash(activity);
        assertEquals(SplashActivity.GUIDE, next.getComponent().getClassName());
        assertEquals("epg", next.getStringExtra("navigateTo"));
        assertEquals(2, activity.navigationState);
    }

    @Test
    public void withoutSessionTheProfileChoiceOpensAndAPartialSessionIsCompleted() throws Exception {
        storeProfileWithPlaylist(false);
        // No stored session and no profile marked active: the user chooses.
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(SplashActivity.PROFILES, runSplash(first).getComponent().getClassName());

        // A stored profile whose playlist id was lost gets its playlist back: films by default.
        Executors.newSingleThreadExecutor().submit(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            // Only the active user id is saved, not a playlist; the splash must then open FILMS,
            // set navigationState to 1 and leave a valid session behind.
            SessionManager2.getInstance(context).saveActiveUserId(((UserEntity) db.getUserDao().getAllUsers().get(0)).userId);
            return null;
        }).get();
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(SplashActivity.FILMS, runSplash(second).getComponent().getClassName());
        assertEquals(1, second.navigationState);
        assertTrue(SessionManager2.getInstance(context).hasValidSession());
    }
}
