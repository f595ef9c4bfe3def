/*
 * Click handler for the profile dialog's save button. It validates the name and the avatar choice
 * on the UI thread and returns early on the first failure, leaving the dialog open. Only valid
 * input reaches DefaultUserUpdateTask, which is queued in the background with the avatar stored as
 * a resource entry name.
 */
package app.onboarding;

import androidx.appcompat.app.AlertDialog;

import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.myapp.wave.R;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;


/**
 * Handles the save button click for profile creation > edit
 * Step 1: Validate the name (non empty)
 * Step 2: Validate that an avatar was selected
 * Step 3: Save the profile (with new name and selected avatar) in the background
 */
public final class ProfileSaveClickListener implements View.OnClickListener {
    private final AppIntroActivity activity;
    private final TextInputEditText nameField;
    private final TextInputLayout nameLayout;
    private final long userId;
    private final PlaylistEntity playlist;
    private final AlertDialog dialog;
    private final boolean isEdit, isDefault, isActive;

    public ProfileSaveClickListener(AppIntroActivity activity, TextInputEditText nameField, TextInputLayout nameLayout,
                                    long userId, AlertDialog dialog, PlaylistEntity playlist,
                                    boolean isEdit, boolean isDefault, boolean isActive) {
        this.activity = activity;
        this.nameField = nameField;
        this.nameLayout = nameLayout;
        this.userId = userId;
        this.dialog = dialog;
        this.playlist = playlist;
        this.isEdit = isEdit;
        this.isDefault = isDefault;
        this.isActive = isActive;
    }

    @Override
    public void onClick(View v) {
        // Trimming makes a name of only spaces count as empty, and surrounding spaces are never
        // saved.
        String name = nameField.getText().toString().trim();
        if (name.isEmpty()) {
            nameLayout.setError(activity.getString(R.string.toast_le_nom_ne_peut));
            return;
        }

        // Android never assigns 0 as a resource id, so 0 means no avatar has been chosen; this is
        // reported with a toast, not as a field error.
        if (activity.selectedAvatarResId == 0) {
            Toast.makeText(activity,  activity.getString(R.string.toast_veuillez_choisir_un_avatar), Toast.LENGTH_SHORT).show();
            return;
        }
        // An earlier name error is cleared only once both checks pass, so a missing avatar leaves
        // it visible.
        nameLayout.setError(null);
        // The entry name is stored instead of the numeric id, because numeric resource ids are not
        // stable across builds; it is the name part without package or type.
        String avatarName = activity.getResources().getResourceEntryName(activity.selectedAvatarResId);
        activity.runOnBackground(new DefaultUserUpdateTask(activity, userId, name, avatarName, dialog, playlist, isEdit, isDefault, isActive));
    }
}
