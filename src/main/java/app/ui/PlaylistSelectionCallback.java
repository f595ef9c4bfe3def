package app.ui;

import android.app.AlertDialog;

import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;

/**
 * The playlist choice of a profile with several active playlists: the picked playlist and the
 * profile chosen before it become the session, and the dialog closes.
 */
public final class PlaylistSelectionCallback {
    public final ProfileSelectionActivity activity;
    public final AlertDialog[] dialogHolder;

    public PlaylistSelectionCallback(ProfileSelectionActivity activity, AlertDialog[] dialogHolder) {
        this.activity = activity;
        this.dialogHolder = dialogHolder;
    }

    public void onPlaylistSelected(PlaylistEntity playlist) {
        if (dialogHolder[0] != null) {
            dialogHolder[0].dismiss();
        }
        ProfileSelectionViewModel viewModel = activity.viewModel;
        Long userId = viewModel.selectedProfile.getValue();
        if (userId != null) {
            viewModel.updateSession(userId, playlist.getPlaylistId());
            viewModel.sessionUpdated.setValue(Boolean.TRUE);
        }
    }
}
