/*
 * Background half of saving a profile edit: it loads the user by id, overwrites name and avatar,
 * writes the row back, then posts DialogDismissTask to the UI thread. It is queued by
 * ProfileSaveClickListener through runOnBackground, so the DAO calls here run off the main thread.
 * The UI step always follows, even when no user matches the id.
 */
package app.onboarding;

import androidx.appcompat.app.AlertDialog;

import android.util.Log;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;


/**
 * Saves the edited profile
 * Step 1: Update the profile name and avatar
 * Step 2: Dismiss the dialog and continue with the playlist on the UI thread
 */
public final class DefaultUserUpdateTask implements Runnable {
    private final AppIntroActivity activity;
    private final long userId;
    private final String name, avatar;
    private final boolean isEdit, isDefault, isActive;
    private final PlaylistEntity playlist;
    private final AlertDialog dialog;

    public DefaultUserUpdateTask(AppIntroActivity activity, long userId, String name, String avatar,
                                 AlertDialog dialog, PlaylistEntity playlist,
                                 boolean isEdit, boolean isDefault, boolean isActive) {
        this.activity = activity;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.dialog = dialog;
        this.playlist = playlist;
        this.isEdit = isEdit;
        this.isDefault = isDefault;
        this.isActive = isActive;
    }

    @Override
    public void run() {
        UserEntity defaultUser = activity.database.getUserDao().getUserById(userId);
        // An unknown id skips the write but still moves the UI on, so the dialog is not left open.
        if (defaultUser != null) {
            defaultUser.name = name;
            defaultUser.avatar = avatar;
            activity.database.getUserDao().updateUser(defaultUser);
            Log.i("AppIntroActivity", "Utilisateur par défaut (ID: " + userId + ") mis à jour avec Nom: " + name + ", Avatar: " + avatar);
        }

        // The six-argument constructor with the playlist third selects mode 0, which dismisses the
        // dialog and opens the rename dialog with the three flags passed through in order.
        activity.runOnUiThread(new DialogDismissTask(activity, dialog, playlist, isEdit, isDefault, isActive));
    }
}
