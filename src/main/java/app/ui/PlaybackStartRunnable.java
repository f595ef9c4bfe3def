/*
 * Closes the first profile's dialog, then hands the saved playlist, its id and the stored flags to
 * PlaylistManager.complete, which ends the loading screen's load.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.entity.PlaylistEntity;

/** After the first profile is saved: its dialog closes and the loading screen's load ends with the playlist. */
public final class PlaybackStartRunnable implements Runnable {
    public final PlaylistEntity playlist;
    public final PlaylistManager target;
    public final AlertDialog dialog;
    public final boolean autoSelect;
    public final boolean showDialog;
    public final boolean finishAfter;

    public PlaybackStartRunnable(PlaylistEntity playlist, PlaylistManager target, AlertDialog dialog, boolean autoSelect, boolean showDialog, boolean finishAfter) {
        this.playlist = playlist;
        this.target = target;
        this.dialog = dialog;
        this.autoSelect = autoSelect;
        this.showDialog = showDialog;
        this.finishAfter = finishAfter;
    }

    @Override
    public void run() {
        // The dialog is dismissed before complete hides the loading modal and routes, so it is
        // already gone by then.
        dialog.dismiss();
        target.complete(autoSelect, showDialog, playlist, playlist.getPlaylistId(), finishAfter);
    }
}
