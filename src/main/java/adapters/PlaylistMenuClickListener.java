/*
 * Handles taps on a playlist row's menu buttons: type 0 opens the edit screen for the row's
 * playlist, and any other type goes through deletion. Deletion reads the active playlist id from
 * the activity's preferences and shows one of two dialogs through CursorUtil.showDialog. Only the
 * confirmation dialog carries a ViewActionTask, so the delete itself runs only when the user
 * confirms.
 */
package adapters;

import android.content.Intent;
import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EditPlaylistActivity;
import com.albevo.wave_iptv.PlaylistManagementActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import app.ui.ViewActionTask;

import dialog.DialogConfig;

import util.CursorUtil;

import viewmodel.PlaylistItem;

/**
 * Gère les clics d'édition et de suppression d'une playlist.
 */
public final class PlaylistMenuClickListener implements android.view.View.OnClickListener {


    public final PlaylistManagementActivity activity;
    public final PlaylistItem playlistItem;
    /**
     * Selects the branch in onClick: 0 means edit, and every other value means delete.
     */
    public final int type;

    public PlaylistMenuClickListener(PlaylistManagementActivity activity, PlaylistItem playlistItem, int type){
        this.activity = activity;
        this.playlistItem = playlistItem;
        this.type = type;
    }

    @Override
    public void onClick(View v) {
        switch (type){
            case 0:
                Intent intent = new Intent(activity, EditPlaylistActivity.class);
                // The edit screen receives the playlist id under the "playlist_id" key, and its
                // result comes back through the activity's editPlaylistLauncher.
                intent.putExtra("playlist_id", playlistItem.playlist.getPlaylistId());
                activity.editPlaylistLauncher.launch(intent);
                break;
            default:
                // -1 is treated as no active playlist, so when none is set every playlist gets the
                // confirmation dialog.
                long activePlaylistId = activity.preferences.getActivePlaylistId();
                Integer icon = R.drawable.ic_dialog_warning;
                PlaylistEntity playlist = playlistItem.playlist;
                // La playlist active ne peut pas être supprimée
                if (activePlaylistId != -1L && activePlaylistId == playlist.getPlaylistId()) {
                    DialogConfig config = new DialogConfig();
                    config.icon = icon;
                    config.title = activity.getString(R.string.dialog_impossible_supprimer_playlist_active);
                    config.message = activity.getString(R.string.dialog_impossible_supprimer_playlist_active_message, playlist.getName());
                    config.positiveText = activity.getString(R.string.btn_ok);
                    CursorUtil.showDialog(activity, config);
                } else {
                    DialogConfig config = new DialogConfig();
                    config.icon = icon;
                    config.title = activity.getString(R.string.dialog_supprimer_playlist);
                    config.message = activity.getString(R.string.dialog_etes_vous_sur_de_vouloir_supprimer_la_playlist, playlist.getName());
                    config.positiveText = activity.getString(R.string.btn_supprimer);
                    // Only this dialog gets a positive action, so the delete is queued only when
                    // the user confirms; the active-playlist dialog's OK button carries no action.
                    config.positiveAction = new ViewActionTask(activity, playlistItem, 5);
                    config.negativeText = activity.getString(R.string.btn_annuler);
                    CursorUtil.showDialog(activity, config);
                }
                break;
        }

    }
}
