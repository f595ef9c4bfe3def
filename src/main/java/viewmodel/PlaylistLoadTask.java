/*
 * Runnable for the playlist screen's database work, chosen by mode. Loading reads the user's
 * playlists and the user, rebuilds playlistCache with one PlaylistItem per playlist that is not on
 * cooldown, and posts a copy of that list to playlistsLiveData. It then submits a TaskRunner with
 * mode 6 for every fetched playlist. Activation marks the playlist active in the DAO, stores its
 * id in the session manager and then calls activatePlaylist. A failure in either branch posts a
 * localized message to errorEvent.
 */
package viewmodel;

import android.util.Log;

import com.myapp.wave.R;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.PlaylistManagementViewModel;

import app.ui.TaskRunner;
import validation.IdValidator;

import java.util.ArrayList;
import java.util.List;

// Mode 0 loads the user's playlists, any other mode activates a playlist.
public final class PlaylistLoadTask implements Runnable {
    public final int mode;
    public final PlaylistManagementViewModel viewModel;
    public final long userId;
    public final long playlistId;

    /**
     * Argument order is view model, user id, playlist id, then mode.
     */
    public PlaylistLoadTask(PlaylistManagementViewModel playlistManagementViewModel, long j, long j2, int i) {
        this.mode = i;
        this.viewModel = playlistManagementViewModel;
        this.userId = j;
        this.playlistId = j2;
    }

    @Override
    public final void run() {
        long j = this.playlistId;
        long j2 = this.userId;
        switch (this.mode) {
            case 0:
                PlaylistManagementViewModel playlistManagementViewModel = this.viewModel;
                try {
                    List<PlaylistEntity> byUserId = playlistManagementViewModel.playlistDao.getPlaylistsByUser(j2);
                    ArrayList arrayList = new ArrayList();
                    // The cache is cleared before refilling, so entries from an earlier load or
                    // another user don't remain.
                    playlistManagementViewModel.playlistCache.clear();
                    UserEntity userById = playlistManagementViewModel.userDao.getUserById(j2);
                    for (PlaylistEntity playlistEntity : byUserId) {
                        if (!IdValidator.isOnCooldown(playlistEntity.getPlaylistId())) {
                            // A row is selected when its id matches playlistId; with unique ids,
                            // at most one row is selected.
                            boolean z = playlistEntity.getPlaylistId() == j;
                            PlaylistItem playlistItem = new PlaylistItem(playlistEntity, userById, z, playlistManagementViewModel.getResourceString(R.string.playlist_management_expiration_loading), playlistManagementViewModel.getResourceString(R.string.text_na));
                            arrayList.add(playlistItem);
                            playlistManagementViewModel.playlistCache.put(playlistEntity.getPlaylistId(), playlistItem);
                        }
                    }
                    // A copy is posted, so the local list is not the object observers receive.
                    playlistManagementViewModel.playlistsLiveData.postValue(new ArrayList(arrayList));
                    // Iterates the full query result, not only the rows kept above, so playlists
                    // on cooldown also get a TaskRunner.
                    for (PlaylistEntity playlistEntity2 : byUserId) {
                        playlistManagementViewModel.submitTask(new TaskRunner(playlistManagementViewModel, playlistEntity2, 6));
                    }
                    return;
                } catch (Exception e) {
                    Log.e("PlaylistMgmtVM", "Error loading playlists for user: " + j2, e);
                    playlistManagementViewModel.errorEvent.postValue(playlistManagementViewModel.getResourceString(R.string.playlist_management_error_load_playlists));
                    return;
                }
            default:
                PlaylistManagementViewModel playlistManagementViewModel2 = this.viewModel;
                try {
                    // The DAO update comes first; if it throws, the session manager and
                    // activatePlaylist are not touched.
                    playlistManagementViewModel2.playlistDao.setActivePlaylist(j2, j);
                    playlistManagementViewModel2.sessionManager.setActivePlaylistId(j);
                    // activatePlaylist takes the playlist id before the user id, the reverse order
                    // of setActivePlaylist.
                    playlistManagementViewModel2.activatePlaylist(j, j2);
                    return;
                } catch (Exception e2) {
                    playlistManagementViewModel2.errorEvent.postValue(playlistManagementViewModel2.getResourceString(R.string.playlist_management_error_activation_failed));
                    return;
                }
        }
    }
}
