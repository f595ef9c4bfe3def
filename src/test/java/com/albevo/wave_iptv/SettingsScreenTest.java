/*
 * Opens the settings activity over a playlist given demo credentials and walks through it as a
 * user would. The info text must show the user name, and the connection test item must swap the
 * container fragment and toolbar title. The group visibility item must show a dialog while the
 * container stays on the connection test. A held BACK key must show a single exit dialog whose
 * confirm button finishes the activity.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.google.android.material.navigation.NavigationView;
import com.myapp.wave.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen's drawer, premium gate and long-BACK exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends GuideTestSupport {

    @Test
    public void drawerOpensSectionsGatesPremiumOnesAndLongBackAsksToExit() throws Exception {
        off(() -> {
            // The credentials are written to the stored playlist and the playlist is then reloaded
            // into SessionManager2, so the session sees the new user name before the screen
            // starts.
            PlaylistEntity playlist = AppDatabase.getInstance(context).getPlaylistDao().getPlaylistById(playlistId);
            playlist.username = "demo";
            playlist.password = "demo";
            AppDatabase.getInstance(context).getPlaylistDao().updatePlaylist(playlist);
            return null;
        });
        app.data.SessionManager2.getInstance(context).reloadPlaylist(playlistId);
        startGuide();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView info = activity.findViewById(R.id.generalInfoText);
        // The info text fills in later; the test waits until it contains "Status" before checking
        // the user line.
        waitFor(() -> info.getText().toString().contains("Status"));
        assertTrue(info.getText().toString(), info.getText().toString().contains("User: demo"));

        NavigationView nav = activity.navigationView;
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_connection_test));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(activity.fragmentManager.findFragmentById(R.id.settings_container) instanceof ConnectionTestFragment);
        assertEquals(activity.getString(R.string.menu_test_de_connexion), activity.toolbarTitle.getText().toString());

        // Group visibility does not open a section here: a dialog shows, and the container keeps
        // the connection test fragment.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_group_visibility));
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.fragmentManager.findFragmentById(R.id.settings_container) instanceof ConnectionTestFragment);
        ShadowDialog.getLatestDialog().dismiss();

        // The last KeyEvent argument is the repeat count: 1 for the first press, 2 for the repeat
        // that follows.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Holding BACK longer repeats the key; the dialog already shown is not stacked again.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 2));
        // Reference equality proves the latest dialog is the same object, not a second one.
        assertTrue(exit == ShadowDialog.getLatestDialog());
        exit.findViewById(R.id.btnConfirm).performClick();
        assertTrue(activity.isFinishing());
    }
}
