/*
 * Handles the three buttons of the profile editor, one kind per instance. Saving first validates
 * on the UI thread, then sets vm.isSaving and writes through the view model's user DAO on its
 * executor. It returns to the UI thread to clear isSaving and then either finish or launch
 * onboarding. An activity userId of -1 means there is no existing profile to edit.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.SplashActivity;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;
import com.myapp.wave.R;

import java.util.Date;

/**
 * Clicks of the profile editor: kind 0 cancels, 1 opens the keyboard on the name field, 2 saves.
 * Saving needs a non-blank name and a chosen avatar. An edited profile is updated and the screen
 * closes; a new profile is stored, then the playlist import opens for it (its result comes back
 * through the editor's launcher).
 */
public final class ListFactory implements View.OnClickListener {
    public final AddEditProfileActivity activity;
    public final int kind;

    public ListFactory(AddEditProfileActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        AddEditProfileActivity a = activity;
        switch (kind) {
            case 0:
                a.clearNameFocus();
                a.setResult(Activity.RESULT_CANCELED);
                a.finish();
                return;
            case 1:
                // Switches the name field to typing mode; without an InputMethodManager only the
                // keyboard request is skipped.
                a.isEditingName = true;
                a.nameInput.setCursorVisible(true);
                InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(a.nameInput, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            default:
                AddEditProfileViewModel vm = a.viewModel;
                // The name is trimmed, so a name of only spaces counts as empty and sets the
                // field's error instead of saving.
                String name = a.nameInput.getText() == null ? "" : a.nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    a.nameLayout.setError(a.getString(R.string.toast_le_nom_ne_peut));
                    return;
                }
                Integer avatarResId = vm.avatarResId.getValue();
                // No value, 0 and the placeholder drawable all count as no avatar picked.
                if (avatarResId == null || avatarResId == 0 || avatarResId == R.drawable.ic_profile_placeholder) {
                    Toast.makeText(a, a.getString(R.string.toast_veuillez_choisir_un_avatar), Toast.LENGTH_SHORT).show();
                    return;
                }
                a.nameLayout.setError(null);
                a.clearNameFocus();
                // The avatar is stored by its resource entry name, the part after R.drawable., not
                // by its numeric id.
                String avatarName = a.getResources().getResourceEntryName(avatarResId);
                vm.isSaving.setValue(Boolean.TRUE);
                // The id is copied to a local, so the background work uses the value from the time
                // of the click.
                long editedUserId = a.userId;
                vm.executor.execute(() -> {
                    // If the user row for an edit no longer exists, the code falls through and
                    // creates a new profile with the same name and avatar.
                    UserEntity user = editedUserId != -1 ? vm.userDao.getUserById(editedUserId) : null;
                    if (user != null) {
                        user.name = name;
                        user.avatar = avatarName;
                        vm.userDao.updateUser(user);
                        a.runOnUiThread(() -> {
                            // isSaving is reset on the UI thread in both the update and the insert
                            // branch.
                            vm.isSaving.setValue(Boolean.FALSE);
                            a.setResult(Activity.RESULT_OK);
                            a.finish();
                        });
                        return;
                    }
                    UserEntity created = new UserEntity();
                    created.name = name;
                    created.avatar = avatarName;
                    created.createdAt = new Date();
                    long newUserId = vm.userDao.insertUser(created);
                    a.runOnUiThread(() -> {
                        vm.isSaving.setValue(Boolean.FALSE);
                        // The new row's id is kept on the activity and also passed to onboarding
                        // as user_id.
                        a.originalUserId = newUserId;
                        // Onboarding opens as an additional playlist for this profile and skips
                        // its welcome slide.
                        Intent intent = new Intent().setClassName(a, SplashActivity.ONBOARDING);
                        intent.putExtra("is_additional_playlist", true);
                        intent.putExtra("skip_welcome_slide", true);
                        intent.putExtra("user_id", newUserId);
                        a.avatarPickerLauncher.launch(intent);
                    });
                });
        }
    }
}
