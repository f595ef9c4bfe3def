/*
 * Runnable for the add/edit profile screen's database work, chosen by mode. Loading reads the user
 * and posts the entity, the name, an avatar drawable id and isSaving false to the view model; when
 * the user is missing it logs and posts null to saveStatus instead. Deletion removes the user's
 * playlists and then the user, logs success and ignores exceptions.
 */
package viewmodel;

import android.util.Log;

import com.myapp.wave.R;
import com.albevo.wave_iptv.dao.UserDao;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.AddEditProfileViewModel;

// Mode 0 loads the profile for editing, any other mode deletes an incomplete profile.
public final class ProfileTask implements Runnable {
    public final int mode;
    public final AddEditProfileViewModel viewModel;
    public final long userId;

    public ProfileTask(AddEditProfileViewModel addEditProfileViewModel, long j, int i) {
        this.mode = i;
        this.viewModel = addEditProfileViewModel;
        this.userId = j;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AddEditProfileViewModel addEditProfileViewModel = this.viewModel;
                UserDao userDao = addEditProfileViewModel.userDao;
                long j = this.userId;
                UserEntity user = userDao.getUserById(j);
                if (user != null) {
                    addEditProfileViewModel.currentProfile.postValue(user);
                    addEditProfileViewModel.profileName.postValue(user.getName());
                    String avatar = user.getAvatar();
                    // The placeholder is kept when the stored avatar name is null or empty, names
                    // no drawable, or fails to resolve.
                    int i = R.drawable.ic_profile_placeholder;
                    if (avatar != null && !avatar.isEmpty()) {
                        try {
                            // The stored avatar string is looked up as a drawable name in the
                            // app's own package; getIdentifier returns 0 when there is no match,
                            // so the placeholder stays.
                            int identifier = addEditProfileViewModel.getApplication().getResources().getIdentifier(avatar, "drawable", addEditProfileViewModel.getApplication().getPackageName());
                            if (identifier != 0) {
                                i = identifier;
                            }
                        } catch (Exception e) {
                            Log.e("AddEditProfileVM", "Erreur lors de la conversion de l'avatar string '" + avatar + "' en ResId", e);
                        }
                    }
                    addEditProfileViewModel.avatarResId.postValue(i);
                    // Loading an existing profile always ends with isSaving false.
                    addEditProfileViewModel.isSaving.postValue(Boolean.FALSE);
                    return;
                }
                Log.e("AddEditProfileVM", "Utilisateur non trouvé pour modification: ID = " + j);
                // A null saveStatus is this branch's only signal that the user id was not found.
                addEditProfileViewModel.saveStatus.postValue(null);
                return;
            }
            default: {
                long j = this.userId;
                AddEditProfileViewModel addEditProfileViewModel = this.viewModel;
                try {
                    // Playlists are deleted before the user, so a failure between the two deletes
                    // leaves a user without playlists rather than playlists without a user.
                    addEditProfileViewModel.playlistDao.deleteByUserId(j);
                    addEditProfileViewModel.userDao.deleteUser(j);
                    // Logged only when both deletes succeed; any exception skips the log and is
                    // ignored.
                    Log.i("AddEditProfileVM", "Profil incomplet supprimé (ID: " + j + ") car l'ajout de playlist a échoué/été annulé.");
                } catch (Exception e) {
                    // Cleanup failures are ignored.
                }
                return;
            }
        }
    }
}
