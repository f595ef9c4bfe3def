package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import adapters.ProfileViewHolder;
import app.data.SessionManager2;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.myapp.wave.R;

import iptvserver.IptvServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Profile choice, profile editing and playlist management, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends DbTestSupport {
    private IptvServer server;
    private AppDatabase db;

    @Before
    public void startServer() throws Exception {
        server = new IptvServer(0, Paths.get("stubs/iptvserver"), "default");
        db = AppDatabase.getInstance(context());
    }

    @After
    public void stop() throws Exception {
        server.stop();
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
    }

    private void await(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long user(String name) throws Exception {
        UserEntity user = new UserEntity();
        user.name = name;
        user.avatar = "profil6";
        return off(() -> db.getUserDao().insertUser(user));
    }

    private long xtream(long userId, String password) throws Exception {
        PlaylistEntity p = new PlaylistEntity();
        p.name = "Xtream";
        p.type = "id";
        p.serverUrl = server.url();
        p.username = "demo";
        p.password = password;
        p.userOwnerId = userId;
        p.isActive = true;
        return off(() -> db.getPlaylistDao().insertPlaylist(p));
    }

    private long m3u(long userId) throws Exception {
        PlaylistEntity p = new PlaylistEntity();
        p.name = "M3U";
        p.type = "M3U";
        p.serverUrl = server.url() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts";
        p.userOwnerId = userId;
        return off(() -> db.getPlaylistDao().insertPlaylist(p));
    }

    /** The row of a playlist in the management list, once it is laid out. */
    private android.view.View row(PlaylistManagementActivity activity, long playlistId) throws Exception {
        await(() -> {
            for (int i = 0; i < activity.adapter.items.size(); i++) {
                if (activity.adapter.items.get(i).playlist.playlistId == playlistId) {
                    return activity.recyclerView.findViewHolderForAdapterPosition(i) != null;
                }
            }
            return false;
        });
        for (int i = 0; ; i++) {
            if (activity.adapter.items.get(i).playlist.playlistId == playlistId) {
                return activity.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            }
        }
    }

    private void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private boolean latestDialogHasOnlyOk(Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        return dialog.isShowing() && (negative == null || negative.getVisibility() != android.view.View.VISIBLE)
                && activity.getString(R.string.btn_ok).contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }

    /** The grid lists the profiles, the active one can't be deleted, another is deleted once confirmed, a click opens one. */
    @Test
    public void profileChoiceDeletesAfterConfirmationButNeverTheActiveProfileAndOpensOne() throws Exception {
        long alice = user("Alice");
        long bob = user("Bob");
        long alicePlaylist = xtream(alice, "demo");
        long bobPlaylist = m3u(bob);
        offRun(() -> db.getPlaylistDao().activatePlaylist(bobPlaylist));
        SessionManager2.getInstance(context()).saveSession(alice, alicePlaylist);

        ProfileSelectionActivity activity = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        await(() -> activity.profileAdapter.profiles.size() == 2 && activity.profileList.findViewHolderForAdapterPosition(1) != null);
        assertEquals(3, activity.profileAdapter.getItemCount());
        ProfileViewHolder first = (ProfileViewHolder) activity.profileList.findViewHolderForAdapterPosition(0);
        ProfileViewHolder second = (ProfileViewHolder) activity.profileList.findViewHolderForAdapterPosition(1);
        assertEquals("Alice", first.nameView.getText().toString());

        first.avatarView.requestFocus();
        assertEquals(android.view.View.VISIBLE, first.iconsLayout.getVisibility());
        first.deleteButton.performClick();
        assertTrue("the active profile is only explained", latestDialogHasOnlyOk(activity));
        confirmLatestDialog();

        second.deleteButton.performClick();
        confirmLatestDialog();
        await(() -> {
            try {
                return off(() -> db.getUserDao().getUserById(bob)) == null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNotNull(off(() -> db.getUserDao().getUserById(alice)));
        assertEquals(1, activity.profileAdapter.profiles.size());

        first.avatarView.performClick();
        await(activity::isFinishing);
        assertEquals(SplashActivity.FILMS, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(alice, SessionManager2.getInstance(context()).getActiveUserId());
    }

    /** Remote: the right arrow goes from a profile to the add item, whose click opens the profile editor. */
    @Test
    public void remoteMovesFromAProfileToTheAddItemWhichOpensTheEditor() throws Exception {
        user("Alice");
        ProfileSelectionActivity activity = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        await(() -> activity.profileList.findViewHolderForAdapterPosition(1) != null);
        ProfileViewHolder first = (ProfileViewHolder) activity.profileList.findViewHolderForAdapterPosition(0);
        first.avatarView.requestFocus();
        first.avatarView.focusSearch(android.view.View.FOCUS_RIGHT).performClick();
        assertEquals(AddEditProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Rule: an empty database gets the two default profiles on the grid. */
    @Test
    public void emptyDatabaseShowsTheDefaultProfiles() throws Exception {
        ProfileSelectionActivity activity = Robolectric.buildActivity(ProfileSelectionActivity.class).setup().get();
        await(() -> activity.profileAdapter.profiles.size() == 2);
        assertEquals(context().getString(R.string.new_user_default1), activity.profileAdapter.profiles.get(0).getName());
        List<PlaylistEntity> playlists = off(() -> (List<PlaylistEntity>) db.getPlaylistDao().getPlaylistsByUser(activity.profileAdapter.profiles.get(0).userId));
        assertEquals(1, playlists.size());
        assertTrue(playlists.get(0).isActive);
    }

    /** An empty name is refused; a new profile gets a name and an avatar, then its playlist; an existing one is renamed. */
    @Test
    public void profileEditorRefusesAnEmptyNameAddsAndEditsProfiles() throws Exception {
        AddEditProfileActivity add = Robolectric.buildActivity(AddEditProfileActivity.class).setup().get();
        await(() -> add.avatarList.findViewHolderForAdapterPosition(0) != null);
        assertEquals(21, add.avatarAdapter.getItemCount());
        add.saveButton.performClick();
        assertNotNull(add.nameLayout.getError());

        add.nameInput.setText("Carol");
        add.avatarList.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(R.drawable.profil9, (int) add.viewModel.avatarResId.getValue());
        add.saveButton.performClick();
        await(() -> add.originalUserId != -1);
        Intent importIntent = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(SplashActivity.ONBOARDING, importIntent.getComponent().getClassName());
        UserEntity carol = off(() -> db.getUserDao().getUserById(add.originalUserId));
        assertEquals("profil9", carol.getAvatar());

        // The import returns the new playlist: the profile and its playlist become the session.
        long playlistId = m3u(carol.userId);
        shadowOf(add).receiveResult(importIntent, Activity.RESULT_OK,
                new Intent().putExtra("new_playlist_id", playlistId).putExtra("new_playlist_name", "M3U"));
        await(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(carol.userId, SessionManager2.getInstance(context()).getActiveUserId());

        Intent editIntent = new Intent(context(), AddEditProfileActivity.class).putExtra("user_id", carol.userId);
        AddEditProfileActivity edit = Robolectric.buildActivity(AddEditProfileActivity.class, editIntent).setup().get();
        await(() -> "Carol".equals(String.valueOf(edit.nameInput.getText())) && edit.avatarAdapter.selectedPosition == 2);
        edit.nameInput.setText("Caroline");
        edit.saveButton.performClick();
        await(edit::isFinishing);
        assertEquals("Caroline", off(() -> db.getUserDao().getUserById(carol.userId)).getName());
    }

    /** The active playlist comes first with its expiry; a playlist is added, made active, and the other deleted. */
    @Test
    public void playlistManagementAddsActivatesAndDeletesButNeverTheActivePlaylist() throws Exception {
        long alice = user("Alice");
        long xtreamId = xtream(alice, "demo");
        long m3uId = m3u(alice);
        SessionManager2.getInstance(context()).saveSession(alice, xtreamId);

        PlaylistManagementActivity activity = Robolectric.buildActivity(PlaylistManagementActivity.class).setup().get();
        String loading = context().getString(R.string.playlist_management_expiration_loading);
        await(() -> activity.adapter.items.size() == 2 && !loading.equals(activity.adapter.items.get(0).expirationText)
                && activity.recyclerView.findViewHolderForAdapterPosition(1) != null);
        assertEquals(xtreamId, activity.adapter.items.get(0).playlist.playlistId);
        assertEquals(context().getString(R.string.manage_playlists_for_user, "Alice"), activity.titleView.getText().toString());
        assertFalse("the account's expiry is shown", context().getString(R.string.text_na).equals(activity.adapter.items.get(0).expirationText));

        // Adding: the add screen stores the stand-in's M3U with its guide URL.
        activity.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnAddPlaylistFooter).performClick();
        Intent addIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        AddPlaylistActivity add = Robolectric.buildActivity(AddPlaylistActivity.class, addIntent).setup().get();
        add.nameInput.setText("Second");
        add.m3uRadio.performClick();
        add.serverUrlInput.setText(server.url() + "/get.php?username=demo&password=demo&type=m3u_plus&output=ts");
        add.m3uUrlInput.setText(server.url() + "/xmltv.php");
        add.saveButton.performClick();
        await(add::isFinishing);
        long added = shadowOf(add).getResultIntent().getLongExtra("playlistId", -1);
        assertEquals(server.url() + "/xmltv.php", off(() -> db.getPlaylistDao().getPlaylistById(added)).epgUrl);
        shadowOf(activity).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        await(() -> activity.adapter.items.size() == 3);

        row(activity, xtreamId).findViewById(R.id.btnDeletePlaylist).performClick();
        assertTrue("the active playlist is only explained", latestDialogHasOnlyOk(activity));
        confirmLatestDialog();

        row(activity, m3uId).findViewById(R.id.btnSetActive).performClick();
        await(() -> SessionManager2.getInstance(context()).getActivePlaylistId() == m3uId);
        assertTrue(off(() -> db.getPlaylistDao().getPlaylistById(m3uId)).isActive);
        assertFalse(off(() -> db.getPlaylistDao().getPlaylistById(xtreamId)).isActive);

        row(activity, xtreamId).findViewById(R.id.btnDeletePlaylist).performClick();
        confirmLatestDialog();
        await(() -> {
            try {
                return off(() -> db.getPlaylistDao().getPlaylistById(xtreamId)) == null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue("the other playlists stay active as they were", off(() -> db.getPlaylistDao().getPlaylistById(m3uId)).isActive);
    }

    /** Rule: changed Xtream credentials are checked against the server before they are saved. */
    @Test
    public void editedCredentialsAreCheckedAgainstTheServer() throws Exception {
        long alice = user("Alice");
        long playlistId = xtream(alice, "old");
        Intent intent = new Intent(context(), EditPlaylistActivity.class).putExtra("playlist_id", playlistId);
        EditPlaylistActivity edit = Robolectric.buildActivity(EditPlaylistActivity.class, intent).setup().get();
        await(() -> "old".equals(String.valueOf(edit.passwordInput.getText())));

        edit.passwordInput.setText("wrong");
        edit.findViewById(R.id.btnSave).performClick();
        await(() -> edit.viewModel.saveStatus.getValue() != null);
        assertFalse(edit.isFinishing());
        assertEquals("old", off(() -> db.getPlaylistDao().getPlaylistById(playlistId)).password);

        edit.passwordInput.setText("demo");
        edit.findViewById(R.id.btnSave).performClick();
        await(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("demo", off(() -> db.getPlaylistDao().getPlaylistById(playlistId)).password);
    }

    @Test
    public void anXtreamPlaylistEditedIntoAnM3uLinkIsStoredAsM3u() throws Exception {
        long playlistId = xtream(user("Alice"), "demo");
        Intent intent = new Intent(context(), EditPlaylistActivity.class).putExtra("playlist_id", playlistId);
        EditPlaylistActivity edit = Robolectric.buildActivity(EditPlaylistActivity.class, intent).setup().get();
        await(() -> "demo".equals(String.valueOf(edit.passwordInput.getText())));

        edit.findViewById(R.id.rbM3uUrl).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.tilM3uUrl).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.IdFields).getVisibility());
        ((TextView) edit.findViewById(R.id.etM3uUrl)).setText(server.url() + "/playlist.m3u");
        edit.findViewById(R.id.btnSave).performClick();
        await(edit::isFinishing);
        PlaylistEntity saved = off(() -> db.getPlaylistDao().getPlaylistById(playlistId));
        assertEquals("M3U", saved.type);
        assertEquals(server.url() + "/playlist.m3u", saved.serverUrl);
    }
}
