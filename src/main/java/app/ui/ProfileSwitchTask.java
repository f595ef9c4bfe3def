package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;

import java.util.List;

/**
 * Deletes a confirmed profile with its playlists, after the grid has already dropped it. On a
 * failure the grid gets back the list it showed before; either way the profile leaves the set of
 * profiles being switched.
 */
public final class ProfileSwitchTask implements Runnable {
    public final ProfileSelectionViewModel viewModel;
    public final long userId;
    public final UserEntity user;
    public final List<UserEntity> previousProfiles;

    public ProfileSwitchTask(ProfileSelectionViewModel viewModel, long userId, UserEntity user, List<UserEntity> previousProfiles) {
        this.viewModel = viewModel;
        this.userId = userId;
        this.user = user;
        this.previousProfiles = previousProfiles;
    }

    @Override
    public void run() {
        try {
            viewModel.playlistDao.deleteByUserId(userId);
            viewModel.userDao.deleteUser(userId);
        } catch (Exception e) {
            Log.e("ProfileSelectionVM", "Suppression du profil " + user.getName() + " impossible", e);
            viewModel.profiles.postValue(previousProfiles);
        } finally {
            ProfileSelectionViewModel.activeSessions.remove(userId);
        }
    }
}
