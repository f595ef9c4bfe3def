/*
 * Handles the two buttons of the add-playlist screen, chosen by variant. Variant 0 checks the form
 * held in the activity's view model and hands a save task to the view model's executor. Any other
 * variant cancels and closes the activity. The checks run in a fixed order (signed-in user, name,
 * source type, URL) and stop at the first failure, which writes its message into the LiveData for
 * that stage.
 */
package app.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AddPlaylistActivity;
import com.albevo.wave_iptv.viewmodels.AddPlaylistViewModel;

public final class AddPlaylistClickListener implements View.OnClickListener {
    /**
     * Picks the action in onClick: 0 saves, anything else cancels.
     */
    public final int variant;
    public final AddPlaylistActivity activity;

    public AddPlaylistClickListener(AddPlaylistActivity addPlaylistActivity, int i) {
        this.variant = i;
        this.activity = addPlaylistActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                AddPlaylistViewModel viewModel = this.activity.viewModel;
                // Resolve the current user once; -1 means nobody is signed in.
                if (viewModel.pendingPlaylistId == -1L && (viewModel.pendingPlaylistId = viewModel.sessionManager.getCurrentUserId()) == -1L) {
                    // Reached only when no user id was cached and the session lookup also returned
                    // -1. In that case no form field is checked.
                    viewModel.errorStatus.setValue(viewModel.getApplication().getString(R.string.error_utilisateur_non_identifie));
                } else {
                    String name = (String) viewModel.playlistName.getValue();
                    String type = (String) viewModel.sourceType.getValue();
                    String url = (String) viewModel.playlistUrl.getValue();
                    String epgUrl = (String) viewModel.epgUrl.getValue();
                    String username = (String) viewModel.username.getValue();
                    String password = (String) viewModel.password.getValue();
                    if (TextUtils.isEmpty(name)) {
                        viewModel.saveStatus.setValue(viewModel.getApplication().getString(R.string.error_nom_vide));
                    } else {
                        // Each stage clears its own message once it passes, so a message left by
                        // an earlier click goes away after the user fixes that field.
                        viewModel.saveStatus.setValue(null);
                        if (TextUtils.isEmpty(type)) {
                            viewModel.saveStatusForImport.setValue(viewModel.getApplication().getString(R.string.error_selectionner_type));
                        } else {
                            viewModel.saveStatusForImport.setValue(null);
                            // A URL is required only for the "M3U_URL" and "id" types. Any other
                            // non-empty type goes straight to saving with whatever URL it has,
                            // even an empty one.
                            if ("M3U_URL".equals(type) && TextUtils.isEmpty(url)) {
                                viewModel.validationStatus.setValue(viewModel.getApplication().getString(R.string.error_url_m3u_vide));
                            } else if ("id".equals(type) && TextUtils.isEmpty(url)) {
                                viewModel.validationStatus.setValue(viewModel.getApplication().getString(R.string.error_url_serveur_vide));
                            } else {
                                viewModel.validationStatus.setValue(null);
                                // Raised before the task is queued. The task gets the plain values
                                // read above, not the LiveData, so edits made after the click do
                                // not change this save.
                                viewModel.isSaving.setValue(Boolean.TRUE);
                                viewModel.executor.execute(new DeferredEpgTask(viewModel, type, name, url, username, password, 2));
                            }
                        }
                    }
                }
                return;
            default:
                // Cancel returns result code 0 (Activity.RESULT_CANCELED) with success false and
                // the activity's newUserId.
                Log.d("AddPlaylistAct", "Clic sur Annuler. newUserId = " + this.activity.newUserId);
                Intent intent = new Intent();
                intent.putExtra("success", false);
                intent.putExtra("userId", this.activity.newUserId);
                this.activity.setResult(0, intent);
                this.activity.finish();
                return;
        }
    }
}
