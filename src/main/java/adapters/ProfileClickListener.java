/*
 * Handles clicks inside a profile cell, with the type chosen by ProfileViewHolder: 0 for the
 * avatar, 1 for the edit icon, 2 for the delete icon and any other value for the add cell. The
 * first three read the clicked profile from the adapter's list at the holder's current position.
 * Each branch works through the activity held by the adapter, either running a task on the view
 * model's executor, launching AddEditProfileActivity through profileLauncher, or showing a dialog
 * with CursorUtil.
 */
package adapters;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.entity.UserEntity;
import com.albevo.wave_iptv.viewmodels.ProfileSelectionViewModel;

import app.ui.TaskRunner;
import app.ui.ViewActionTask;

import dialog.DialogConfig;

import util.CursorUtil;

public final class ProfileClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; ProfileViewHolder passes 0, 1, 2 or 3, and 3 falls to the
     * default branch.
     */
    public final int type;
    public final ProfileViewHolder holder;
    public ProfileClickListener(ProfileViewHolder holder, int type){
        this.type = type;
        this.holder = holder;
    }


    @Override
    public void onClick(View v) {
        switch (type){
            case 0:
                Log.d("ProfileAdapter", "[ViewHolder] Clic sur AVATAR pos=" + holder.getAdapterPosition());
                ProfileSelectionActivity activity = holder.adapter.activity;
                if (activity != null) {
                    int pos = holder.getAdapterPosition();
                    // The position is NO_POSITION while the holder is being laid out again or
                    // removed, and the size bound keeps the add cell, which sits at index size(),
                    // from being read as a profile.
                    if (pos != RecyclerView.NO_POSITION && pos < holder.adapter.profiles.size()) {
                        UserEntity profile = holder.adapter.profiles.get(pos);
                        ProfileSelectionViewModel viewModel = activity.viewModel;
                        if (profile != null) {
                            // Selecting a profile is handed to the view model's executor rather
                            // than run in the click handler; a null entry instead posts an error
                            // text to mutableMessage.
                            viewModel.executor.execute(new TaskRunner(viewModel, profile, 7));
                        } else {
                            viewModel.mutableMessage.postValue(viewModel.getString2(R.string.profile_selection_error_invalid_user));
                        }
                    }
                }
                break;
            case 1:
                Log.d("ProfileAdapter", "[ViewHolder] Clic sur icône EDIT pos=" + holder.getAdapterPosition());
                ProfileSelectionActivity activity1 = holder.adapter.activity;
                if (activity1 != null) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && pos < holder.adapter.profiles.size()) {
                        UserEntity profileToEdit = holder.adapter.profiles.get(pos);
                        Log.d("ProfileSelectionAct", "onProfileEditIconClicked");
                        Intent intent = new Intent(activity1, AddEditProfileActivity.class);
                        // The edit screen gets the profile's id under "user_id"; the add branch
                        // below launches the same activity without this extra.
                        intent.putExtra("user_id", profileToEdit.getUserId());
                        activity1.profileLauncher.launch(intent);
                    }
                }
                break;
            case 2:
                Log.d("ProfileAdapter", "[ViewHolder] Clic sur icône DELETE pos=" + holder.getAdapterPosition());
                ProfileSelectionActivity activity2 = holder.adapter.activity;
                if (activity2 != null){
                    int pos2 = holder.getAdapterPosition();
                    if (pos2 != RecyclerView.NO_POSITION && pos2 < holder.adapter.profiles.size()) {
                        UserEntity profileToDelete = holder.adapter.profiles.get(pos2);
                        // The active user comes from the session manager, not from the adapter's
                        // activeUserId, and -1 is treated as no active user.
                        long activeUserId = activity2.sessionManager.getActiveUserId();
                        Integer icon = R.drawable.ic_dialog_warning;
                        // Le profil actif ne peut pas être supprimé
                        if (activeUserId != -1L && activeUserId == profileToDelete.getUserId()) {
                            DialogConfig config = new DialogConfig();
                            config.icon = icon;
                            config.title = activity2.getString(R.string.dialog_impossible_supprimer_profil_actif);
                            config.message = activity2.getString(R.string.dialog_impossible_supprimer_profil_actif_message,
                                    profileToDelete.getName());
                            config.positiveText = activity2.getString(R.string.btn_ok);
                            CursorUtil.showDialog(activity2, config);
                        } else {
                            DialogConfig config = new DialogConfig();
                            config.icon = icon;
                            config.title = activity2.getString(R.string.dialog_supprimer_profil);
                            config.message = activity2.getString(R.string.dialog_etes_vous_sur_de_vouloir_supprimer_le_profil,
                                    profileToDelete.getName());
                            config.positiveText = activity2.getString(R.string.btn_supprimer);
                            // Only the confirmation dialog carries a positive action, so the
                            // deletion task runs only after the user confirms; the active-profile
                            // dialog offers just OK.
                            config.positiveAction = new ViewActionTask(activity2, profileToDelete, 10);
                            config.negativeText = activity2.getString(R.string.btn_annuler);
                            CursorUtil.showDialog(activity2, config);
                        }
                    }
                }
                break;
            default:
                // Reached from the add cell's avatar, which ProfileViewHolder wires with type 3;
                // no position check is needed because no profile is read.
                Log.d("ProfileAdapter", "[ViewHolder] Clic détecté sur Ajouter Profil (position: " + holder.getAdapterPosition() + ")");
                ProfileSelectionActivity activity3 = holder.adapter.activity;
                if (activity3 != null) {
                    Log.d("ProfileSelectionAct", "onAddProfileClicked");
                    Intent intent = new Intent(activity3, AddEditProfileActivity.class);
                    activity3.profileLauncher.launch(intent);
                }
                break;
        }

    }
}
