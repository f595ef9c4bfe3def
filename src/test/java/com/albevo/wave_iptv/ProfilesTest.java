package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.data.SessionManager2;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;
import com.myapp.wave.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import viewmodel.ProfileTask;

/** Profile choice and profile editing through their view models and tasks. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends DbTestSupport {

    @After
    public void resetSession() throws Exception {
        Field session = SessionManager2.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
    }

    private Application app() {
        return (Application) context();
    }

    /** Job 9: an empty database gets two profiles, the first with an active default playlist. */
    @Test
    public void profileChoiceSeedsDefaultDataOnceOnAnEmptyDatabase() throws Exception {
        ProfileSelectionViewModel first = new ProfileSelectionViewModel(app());
        first.executor.submit(() -> { }).get();
        new ProfileSelectionViewModel(app()).executor.submit(() -> { }).get();
        AppDatabase db = AppDatabase.getInstance(context());
        List<UserEntity> users = off(() -> (List<UserEntity>) db.getUserDao().getAllUsers());
        assertEquals(2, users.size());
        assertEquals(context().getString(R.string.new_user_default1), users.get(0).getName());
        List<PlaylistEntity> playlists = off(() -> (List<PlaylistEntity>) db.getPlaylistDao().getPlaylistsByUser(users.get(0).userId));
        assertEquals(1, playlists.size());
        assertEquals(context().getString(R.string.new_playlist_default), playlists.get(0).name);
        assertTrue(playlists.get(0).isActive);
        assertEquals(0, (int) off(() -> db.getPlaylistDao().countPlaylistsByUser(users.get(1).userId)));
    }

    /** Job 10: editing loads the profile's name and avatar; a profile left without a playlist is removed. */
    @Test
    public void editLoadsTheProfileAndCleanupRemovesAnIncompleteOne() throws Exception {
        AppDatabase db = AppDatabase.getInstance(context());
        UserEntity user = new UserEntity();
        user.name = "Alice";
        user.avatar = "profil6";
        long userId = off(() -> db.getUserDao().insertUser(user));
        PlaylistEntity playlist = new PlaylistEntity();
        playlist.name = "P";
        playlist.userOwnerId = userId;
        off(() -> db.getPlaylistDao().insertPlaylist(playlist));

        AddEditProfileViewModel vm = new AddEditProfileViewModel(app());
        offRun(new ProfileTask(vm, userId, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice", vm.profileName.getValue());
        assertEquals(R.drawable.profil6, (int) vm.avatarResId.getValue());
        assertEquals(21, ((List<?>) vm.avatarOptions.getValue()).size());

        offRun(new ProfileTask(vm, userId, 1));
        assertNull(off(() -> db.getUserDao().getUserById(userId)));
        assertEquals(0, (int) off(() -> db.getPlaylistDao().countPlaylistsByUser(userId)));
    }
}
