/*
 * Renames a stored user and sets its avatar through the activity's UserDao, then hands control
 * back to the UI thread. When the update succeeds, the follow-up is a PlaybackStartRunnable that
 * carries the playlist, PlaylistManager, dialog and three flags unchanged. When no user has the
 * given id, a TaskRunner2 is posted instead, so the UI side continues either way.
 */
package app.ui;

import androidx.appcompat.app.AlertDialog;

import android.util.Log;

import com.albevo.wave_iptv.M3ULoadingActivity;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

public final class DefaultUserUpdater implements Runnable {
    public final M3ULoadingActivity activity; // Garder une référence à l'activité
    public final long userId;
    public final String userName;
    public final String avatarUrl;
    public final AlertDialog listener;
    public final PlaylistManager target;
    public final PlaylistEntity playlist; // Garder une référence à la playlist
    public final boolean autoSelect;
    public final boolean showDialog;
    public final boolean finishAfter;

    public DefaultUserUpdater(M3ULoadingActivity activity, long userId, String userName, String avatarUrl, AlertDialog listener, PlaylistManager target, PlaylistEntity playlist, boolean autoSelect, boolean showDialog, boolean finishAfter) {
        this.activity = activity;
        this.userId = userId;
        this.userName = userName;
        this.avatarUrl = avatarUrl;
        this.listener = listener;
        this.target = target;
        this.playlist = playlist;
        this.autoSelect = autoSelect;
        this.showDialog = showDialog;
        this.finishAfter = finishAfter;
    }

    @Override
    public final void run() {
        UserDao userDao = this.activity.database.getUserDao();
        // A null result means no row has this id; that case skips the write and only logs.
        UserEntity defaultUser = userDao.getUserById(this.userId);

        if (defaultUser != null) {
            defaultUser.setName(this.userName);
            defaultUser.setAvatar(this.avatarUrl);
            // The entity just read is written back with only its name and avatar changed, so its
            // other fields keep the values that were loaded.
            this.activity.database.getUserDao().updateUser(defaultUser);
            Log.i("FadeMove", "Utilisateur par défaut (ID: " + userId + ") mis à jour avec Nom: " + this.userName + ", Avatar: " + this.avatarUrl);

            // Lancer l'action finale sur le thread UI via l'activité
            this.activity.runOnUiThread(new PlaybackStartRunnable(this.playlist, this.target, this.listener, this.autoSelect, this.showDialog, this.finishAfter));
        } else {
            // playlist, autoSelect, showDialog and finishAfter are not passed on in this branch;
            // only the activity, dialog and manager reach TaskRunner2.
            Log.e("FadeMove", "Erreur: Impossible de trouver l'utilisateur par défaut (ID: " + userId + ") pour la mise à jour.");
            // On lance quand même l'action finale via l'activité
            this.activity.runOnUiThread(new TaskRunner2(this.activity, this.listener, this.target, 9));
        }
    }
}
