/*
 * Acts on a dialog button press for two screens, with the branch chosen by type. The first
 * constructor serves the playlist screen with types 0 and 1; when mode is false, both start the
 * deletion task for the stored playlist and reload the list. The second constructor fixes type 2,
 * whose default branch closes the intro dialog, records that the intro was seen and, when asked to
 * and a main intent exists, opens the main screen.
 */
package adapters;

import androidx.appcompat.app.AlertDialog;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.albevo.wave_iptv.PlaylistManagementActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.albevo.wave_iptv.viewmodels.PlaylistManagementViewModel;


import viewmodel.PlaylistItem;
import app.ui.ViewActionTask;

/**
 * Gère la confirmation de suppression d'une playlist ou la fermeture du dialogue d'introduction.
 */
public final class DialogClickListener implements android.view.View.OnClickListener {

    public final int type;
    public final boolean mode;
    public final AppCompatActivity activity;
    /**
     * Holds a PlaylistItem or an AlertDialog depending on the constructor, and each branch casts
     * it to the type its constructor stored.
     */
    public final Object object;

    public DialogClickListener(boolean mode, PlaylistManagementActivity activity, PlaylistItem playlistItem, int type){
        this.type = type;
        this.mode = mode;
        this.activity = activity;
        this.object = playlistItem;
    }

    public DialogClickListener(AppIntroActivity activity, AlertDialog dialog, boolean openMain) {
        // Type 2 is reserved for this constructor and selects the intro-dialog branch in onClick.
        this.type = 2;
        this.activity = activity;
        this.object = dialog;
        this.mode = openMain;
    }

    @Override
    public void onClick(View v) {
        switch (type){
            case 0:
                // When mode is true, this button does nothing.
                if (!mode) {
                    PlaylistItem playlistItemToDelete = (PlaylistItem) object;
                    PlaylistManagementActivity playlistManagementActivity = (PlaylistManagementActivity) activity;
                    PlaylistManagementViewModel viewModel = playlistManagementActivity.viewModel;
                    PlaylistEntity playlist = playlistItemToDelete.playlist;
                    long userOwnerId = playlist.getUserOwnerId();
                    long playlistId = playlist.getPlaylistId();
                    // The delete runs in the background, and refresh(false) follows at once without
                    // waiting for it.
                    new ViewActionTask(playlistManagementActivity, playlistItemToDelete, 5).run();
                    playlistManagementActivity.loadPlaylists(false);
                }
                break;
            case 1:
                if (!mode) {
                    PlaylistItem playlistItemToDelete = (PlaylistItem) object;
                    PlaylistManagementActivity playlistManagementActivity = (PlaylistManagementActivity) activity;
                    PlaylistManagementViewModel viewModel = playlistManagementActivity.viewModel;
                    PlaylistEntity playlist = playlistItemToDelete.playlist;
                    long userOwnerId = playlist.getUserOwnerId();
                    long playlistId = playlist.getPlaylistId();
                    new ViewActionTask(playlistManagementActivity, playlistItemToDelete, 5).run();
                    playlistManagementActivity.loadPlaylists(false);
                }
                break;
            default:
                AppIntroActivity appIntroActivity = (AppIntroActivity) activity;
                AlertDialog dialog = (AlertDialog) object;
                dialog.dismiss();
                // The seen flag is recorded whichever button was pressed; only the choice of
                // opening the main screen differs.
                appIntroActivity.markIntroSeen();
                // startMain runs only when openMain was passed as true and the activity has a
                // mainIntent to use.
                if (mode && appIntroActivity.mainIntent != null) appIntroActivity.startMain();
        }

    }
}
