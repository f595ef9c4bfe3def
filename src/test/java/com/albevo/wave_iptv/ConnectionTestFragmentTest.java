/*
 * Checks the connection test screen against a local IPTV server, with the playlist's password
 * varied per test. runTest starts the server, writes a user and a playlist on a separate thread
 * and saves them as the session, then attaches the fragment. It polls until the retry button is
 * enabled and the result layout is visible. Each test then reads the status lines, and the After
 * method stops the server that runTest started.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import app.data.SessionManager2;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/** The connection test asks the stand-in provider for the active playlist's account. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTestFragmentTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    private IptvServer server;

    private ConnectionTestFragment runTest(String password) throws Exception {
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        // The inserts and session save run on their own thread and are joined before the fragment
        // is attached, so the session exists when the fragment starts its test.
        Thread setup = new Thread(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            UserEntity user = new UserEntity();
            user.name = "Main";
            long userId = db.getUserDao().insertUser(user);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Stand-in";
            playlist.type = "id";
            // The playlist points at this server with a fixed username; the password alone decides
            // whether the account is accepted, as the two tests show.
            playlist.serverUrl = server.url();
            playlist.username = "demo";
            playlist.password = password;
            playlist.userOwnerId = userId;
            SessionManager2.getInstance(context).saveSession(userId, db.getPlaylistDao().insertPlaylist(playlist));
        });
        setup.start();
        setup.join();
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        ConnectionTestFragment fragment = new ConnectionTestFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Polls for up to 10 seconds, sleeping 20 ms and draining the main looper on each pass; an
        // enabled retry button marks the end of the run.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!fragment.retryButton.isEnabled() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(fragment.retryButton.isEnabled());
        assertEquals(View.VISIBLE, fragment.resultLayout.getVisibility());
        return fragment;
    }

    @Test
    public void reportsTheStandInAccount() throws Exception {
        ConnectionTestFragment fragment = runTest("demo");
        assertEquals("Status: Active", fragment.statusText.getText().toString());
        assertEquals("Server: " + server.url(), fragment.serverText.getText().toString());
        assertEquals("Authentication: OK", fragment.authText.getText().toString());
        assertTrue(fragment.expiryText.getText().toString().startsWith("Expiry date: "));
    }

    @Test
    public void aRefusedAccountShowsTheErrorState() throws Exception {
        // A password the server refuses yields the error status and the authentication error line
        // instead of the account details.
        ConnectionTestFragment fragment = runTest("wrong");
        assertEquals("Status: connection error", fragment.statusText.getText().toString());
        assertEquals("Authentication error", fragment.authText.getText().toString());
    }

    /**
     * Runs after each test; both tests call runTest, which assigns server before anything else.
     */
    @After
    public void stop() {
        server.stop();
    }
}
