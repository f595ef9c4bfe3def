/*
 * Click handler for playlist dialogs, where the constructor that was used fixes the mode. Mode 0
 * cancels the dialog, builds a name from a string resource and the playlist id, and queues a
 * playlist creation task on the manager's executor with the three flags. Mode 1 dismisses the
 * dialog and asks the intro activity to schedule navigation with the same flags and playlist. The
 * two constructors take their arguments in different orders.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

public final class PlaylistClickListener implements android.view.View.OnClickListener {
    public final int mode;
    /**
     * Holds either a PlaylistManager or an AppIntroActivity; onClick casts it according to mode,
     * so the constructor used must match the host type.
     */
    public final Object host;
    public final AlertDialog dialog;
    public final PlaylistEntity playlist;
    public final boolean skipIntro;
    public final boolean setDefault;
    public final boolean autoSync;

    public PlaylistClickListener(PlaylistEntity playlist, PlaylistManager host, AlertDialog dialog, boolean skipIntro, boolean setDefault, boolean autoSync) {
        this.mode = 0;
        this.host = host;
        this.dialog = dialog;
        this.playlist = playlist;
        this.skipIntro = skipIntro;
        this.setDefault = setDefault;
        this.autoSync = autoSync;
    }

    public PlaylistClickListener(AppIntroActivity host, AlertDialog dialog, boolean skipIntro, boolean setDefault, PlaylistEntity playlist, boolean autoSync) {
        this.mode = 1;
        this.host = host;
        this.dialog = dialog;
        this.skipIntro = skipIntro;
        this.setDefault = setDefault;
        this.playlist = playlist;
        this.autoSync = autoSync;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog alertDialog = dialog;
        Object host2 = host;
        switch (mode) {
            case 0:
                PlaylistManager manager = (PlaylistManager)host2;
                final AlertDialog selectionDialog = alertDialog;
                final PlaylistEntity existingPlaylist = playlist;
                // Cancel rather than dismiss, so a cancel listener on the dialog also runs.
                selectionDialog.cancel();

                final String newName = manager.context.getString(R.string.text_playlist_default, existingPlaylist.getPlaylistId());

                PlaylistCreateTask playlistCreateTask = new PlaylistCreateTask(manager, existingPlaylist, newName, skipIntro, setDefault, autoSync);
                // The task runs on the executor, and the click handler returns at once.
                manager.executor.execute(playlistCreateTask);
                break;

            default:
                AppIntroActivity activity = (com.albevo.wave_iptv.onboarding.AppIntroActivity)host2;
                final AlertDialog confirmDialog = alertDialog;
                final PlaylistEntity existingPlaylist1 = playlist;

                confirmDialog.dismiss();
                // The playlist id is passed separately, next to the entity itself.
                activity.scheduleNavigation(skipIntro, setDefault, existingPlaylist1, existingPlaylist1.getPlaylistId(), autoSync);
                break;
        }
    }
}
