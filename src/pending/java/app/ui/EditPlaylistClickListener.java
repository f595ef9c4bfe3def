package app.ui;

import android.text.TextUtils;
import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.EditPlaylistActivity;
import com.albevo.wave_iptv.viewmodels.EditPlaylistViewModel;

/**
 * action 0 focuses the clicked view, 1 validates and saves the playlist, and any other value
 * closes the screen.
 */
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
                int screenId = EditPlaylistActivity.SCREEN_ID;
                EditPlaylistActivity editPlaylistActivity = this.activity;
                editPlaylistActivity.getClass();
                // A null view does nothing.
                if (view != null) {
                    view.requestFocus();
                    // The follow-up runs 50 ms after the focus request rather than immediately.
                    view.postDelayed(new androidx.activity.r_2(editPlaylistActivity, view, 29), 50L);
                    return;
                }
                return;
            case 1:
                EditPlaylistActivity editPlaylistActivity2 = this.activity;
                EditPlaylistViewModel editPlaylistViewModel = editPlaylistActivity2.viewModel;
                String nomListe = (String) editPlaylistViewModel.nomListe.d();
                String typeListe = (String) editPlaylistViewModel.typeListe.d();
                String urlXtream = (String) editPlaylistViewModel.urlXtream.d();
                String username = (String) editPlaylistViewModel.username.d();
                String password = (String) editPlaylistViewModel.password.d();
                String epgUrl = (String) editPlaylistViewModel.epgUrl.d();
                String urlRecherchee = (String) editPlaylistViewModel.urlRecherchee.d();
                // Checks run in order and stop at the first failure. Only one error is shown, and
                // isSaving is never set on failure.
                if (TextUtils.isEmpty(nomListe)) {
                    editPlaylistViewModel.nameError.k(editPlaylistViewModel.getApplication().getString(R.string.error_nom_vide_edit));
                    return;
                }
                // The type comparison ignores case. "id" playlists need a server URL.
                if ("id".equalsIgnoreCase(typeListe) && TextUtils.isEmpty(urlXtream)) {
                    editPlaylistViewModel.urlError.k(editPlaylistViewModel.getApplication().getString(R.string.error_url_serveur_vide_id));
                    return;
                }
                // For M3U_URL the epgUrl value must be non-empty, and the error is reported
                // through urlError.
                if ("M3U_URL".equalsIgnoreCase(typeListe) && TextUtils.isEmpty(epgUrl)) {
                    editPlaylistViewModel.urlError.k(editPlaylistViewModel.getApplication().getString(R.string.error_url_m3u_vide_edit));
                    return;
                }
                // The saving flag is raised and old errors are cleared before the work is queued.
                editPlaylistViewModel.isSaving.k(Boolean.TRUE);
                editPlaylistViewModel.nameError.i(null);
                editPlaylistViewModel.urlError.i(null);
                // The values read above are passed by value, so edits made after the click do not
                // affect this save.
                editPlaylistViewModel.executor.execute(new PlayerPanelTask(editPlaylistViewModel, typeListe, urlXtream, username, password, epgUrl, urlRecherchee, nomListe));
                return;
            default:
                int screenId2 = EditPlaylistActivity.SCREEN_ID;
                this.activity.finish();
                return;
        }
    }
}
