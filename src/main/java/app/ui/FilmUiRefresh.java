package app.ui;

import android.util.Log;
import android.widget.Toast;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.myapp.wave.R;

/**
 * UI-thread steps of the film details screen: kind 0 shows the buttons with no saved progress
 * (the read failed), kind 4 redraws the favourite button after a toggle, kind 13 reports a
 * failed favourite update.
 */
public final class FilmUiRefresh implements Runnable {
    public final FilmDetailsActivity activity;
    public final Exception error;
    public final int kind;

    public FilmUiRefresh(FilmDetailsActivity activity, int kind) {
        this(activity, null, kind);
    }

    public FilmUiRefresh(FilmDetailsActivity activity, Exception error, int kind) {
        this.activity = activity;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.updateProgress(null);
                return;
            case 4:
                activity.updateFavoriteButton();
                Toast.makeText(activity, activity.isFavorite ? R.string.text_ajoutee_aux_favoris : R.string.text_retiree_des_favoris, Toast.LENGTH_SHORT).show();
                return;
            default:
                Toast.makeText(activity, activity.getString(R.string.toast_error_updating_favorites), Toast.LENGTH_SHORT).show();
                Log.e("FilmDetailsActivity", "Erreur lors de la mise à jour des favoris", error);
        }
    }
}
