/*
 * Runs one of four UI actions on a series-details activity, picked by the action code: starting
 * the enter transition, showing one of two error toasts, or smoothly scrolling the details view so
 * the end of the episode list comes into view.
 */
package app.ui;

import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.SerieDetailsActivity;

public final class SerieDetailsTask implements Runnable {
    public final int action;
    public final SerieDetailsActivity activity;

    public SerieDetailsTask(SerieDetailsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Skips the call once the activity reports the transition as started, so repeated
                // action-0 tasks start it at most through this check.
                if (!activity.transitionStarted) {
                    activity.startEnterTransitionOnce();
                }
                return;
            case 1:
                android.widget.Toast.makeText(activity, activity.getString(R.string.toast_erreur_chargement_episodes_favoris), android.widget.Toast.LENGTH_SHORT).show();
                return;
            case 2:
                android.widget.Toast.makeText(activity, activity.getString(R.string.toast_erreur_chargement_asynchrone), android.widget.Toast.LENGTH_SHORT).show();
                return;
            default:
                // Scroll vers la fin de la liste des épisodes
                int targetY = Math.max(0, activity.episodesRecycler.getBottom() - activity.detailsScrollView.getHeight());
                // Lines up the list's bottom edge with the viewport's bottom: bottom 1800 and
                // height 1200 give 600, while bottom 900 gives -300, clamped to 0.
                activity.detailsScrollView.smoothScrollTo(0, targetY);
                return;
        }
    }
}
