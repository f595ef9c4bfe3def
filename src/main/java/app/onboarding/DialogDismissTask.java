/*
 * UI-thread step that dismisses a dialog and then moves the activity on. The step that follows
 * depends only on which constructor built the task, since both take the same types in a different
 * order. DefaultUserUpdateTask uses the first to reach the rename dialog, and PlaylistRenameTask
 * uses the second to reach navigation.
 */
package app.onboarding;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;


/**
 * Step 1: dismiss the dialog
 * Step 2: continue on the activity, with the profile (mode 0) or with the playlist and its id (mode 1)
 */
public final class DialogDismissTask implements Runnable {
    private final AppIntroActivity activity;
    private final AlertDialog dialog;
    private final boolean flagD, flagE, flagJ;
    private final PlaylistEntity playlist;
    private final int mode;

    public DialogDismissTask(AppIntroActivity activity, AlertDialog dialog,
                             PlaylistEntity playlist, boolean flagD, boolean flagE, boolean flagJ) {
        // Playlist before the flags selects mode 0 (rename dialog next).
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.playlist = playlist;
        this.flagD = flagD;
        this.flagE = flagE;
        this.flagJ = flagJ;
    }

    public DialogDismissTask(AppIntroActivity activity, AlertDialog dialog,
                             boolean flagD, boolean flagE, PlaylistEntity playlist, boolean flagJ) {
        // Flags before the playlist selects mode 1 (navigation next).
        this.mode = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.flagD = flagD;
        this.flagE = flagE;
        this.playlist = playlist;
        this.flagJ = flagJ;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                dialog.dismiss();
                activity.showRenamePlaylistDialog(playlist, flagD, flagE, flagJ);
                break;
            case 1:
                dialog.dismiss();
                // The playlist id is read here, so mode 1 needs a non-null playlist.
                activity.scheduleNavigation(flagD, flagE, playlist, playlist.getPlaylistId(), flagJ);
                break;
        }
    }
}
