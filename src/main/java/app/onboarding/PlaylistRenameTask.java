/*
 * Background half of renaming a playlist: it sets the new name on the given entity, writes it
 * through the playlist DAO, then posts DialogDismissTask to the UI thread to dismiss the dialog
 * and schedule navigation with the playlist's id.
 */
package app.onboarding;

import androidx.appcompat.app.AlertDialog;

import android.util.Log;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;


/**
 * Renames the playlist
 * Step 1: Change the name and store it
 * Step 2: Dismiss the dialog and continue with the playlist on the UI thread
 */
public final class PlaylistRenameTask implements Runnable {
    private final AppIntroActivity activity;
    private final PlaylistEntity playlist;
    private final String newName;
    private final AlertDialog dialog;
    private final boolean isEdit, isDefault, isActive;

    public PlaylistRenameTask(AppIntroActivity activity, PlaylistEntity playlist, String newName,
                              AlertDialog dialog, boolean isEdit, boolean isDefault, boolean isActive) {
        this.activity = activity;
        this.playlist = playlist;
        this.newName = newName;
        this.dialog = dialog;
        this.isEdit = isEdit;
        this.isDefault = isDefault;
        this.isActive = isActive;
    }

    @Override
    public void run() {
        // The caller's entity is changed in place, so the same object carries the new name into
        // the navigation step.
        playlist.setName(newName);
        activity.database.getPlaylistDao().updatePlaylist(playlist);
        Log.d("AppIntroActivity", "Playlist renommée: ".concat(newName));

        // Flags before the playlist select DialogDismissTask mode 1, the navigation path.
        activity.runOnUiThread(new DialogDismissTask(activity, dialog, isEdit, isDefault, playlist, isActive));
    }
}
