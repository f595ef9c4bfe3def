/*
 * Handles clicks on the playlist-editing screen, where the action code given at construction picks
 * the behaviour. Action 0 focuses the clicked view and shows the keyboard shortly afterwards.
 * Action 1 validates the view model's inputs, reports the first error found, and otherwise marks
 * the view model as saving and submits the save to its executor. Any other code finishes the
 * activity.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EditPlaylistActivity;
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;

public final class EditPlaylistClickListener implements View.OnClickListener {

    public final int action;
    public final EditPlaylistActivity activity;

    public EditPlaylistClickListener(EditPlaylistActivity editPlaylistActivity, int action) {
        this.action = action;
        this.activity = editPlaylistActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                EditPlaylistActivity editPlaylistActivity = this.activity;
                editPlaylistActivity.getClass();
                if (view != null) {
                    view.requestFocus();
                    // The 50 ms delay gives the focus request time to take effect before the
                    // keyboard is shown.
                    view.postDelayed(() -> editPlaylistActivity.showKeyboard(view), 50L);
                    return;
                }
                return;
            case 1:
                EditPlaylistActivity editPlaylistActivity2 = this.activity;
                EditPlaylistViewModel editPlaylistViewModel = editPlaylistActivity2.viewModel;
                // The local names follow the task's constructor order: epgUrl holds urlInput and
                // urlRecherchee holds epgInput.
                String nomListe = (String) editPlaylistViewModel.nameInput.getValue();
                String typeListe = (String) editPlaylistViewModel.selectedField.getValue();
                String urlXtream = (String) editPlaylistViewModel.serverUrlInput.getValue();
                String username = (String) editPlaylistViewModel.usernameInput.getValue();
                String password = (String) editPlaylistViewModel.passwordInput.getValue();
                String epgUrl = (String) editPlaylistViewModel.urlInput.getValue();
                String urlRecherchee = (String) editPlaylistViewModel.epgInput.getValue();
                // Checks run in order and stop at the first failure, so only one error is posted
                // per click.
                if (TextUtils.isEmpty(nomListe)) {
                    editPlaylistViewModel.nameError.postValue(editPlaylistViewModel.getApplication().getString(R.string.error_nom_vide_edit));
                    return;
                }
                if ("id".equalsIgnoreCase(typeListe) && TextUtils.isEmpty(urlXtream)) {
                    editPlaylistViewModel.urlError.postValue(editPlaylistViewModel.getApplication().getString(R.string.error_url_serveur_vide_id));
                    return;
                }
                // For M3U_URL lists, the value read from urlInput must be non-empty. Type names
                // are compared without regard to case.
                if ("M3U_URL".equalsIgnoreCase(typeListe) && TextUtils.isEmpty(epgUrl)) {
                    editPlaylistViewModel.urlError.postValue(editPlaylistViewModel.getApplication().getString(R.string.error_url_m3u_vide_edit));
                    return;
                }
                // isSaving is posted asynchronously, but both errors are cleared synchronously
                // with setValue, which LiveData allows only on the main thread where click
                // callbacks run.
                editPlaylistViewModel.isSaving.postValue(Boolean.TRUE);
                editPlaylistViewModel.nameError.setValue(null);
                editPlaylistViewModel.urlError.setValue(null);
                editPlaylistViewModel.executor.execute(new PlayerPanelTask(editPlaylistViewModel, typeListe, urlXtream, username, password, epgUrl, urlRecherchee, nomListe));
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
