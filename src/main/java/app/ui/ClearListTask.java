/*
 * Deletes rows for the activity's profile, then on the UI thread shows a toast and reloads the
 * special group; it finishes by shutting down the executor it was given.
 */
package app.ui;

import android.widget.Toast;

import com.albevo.wave_iptv.FilmsActivity;
import com.myapp.wave.R;

import java.util.concurrent.ExecutorService;

/** Kind 1 clears the profile's watch history, kind 0 its favourite films and series; then the list is read again. */
public final class ClearListTask implements Runnable {
    public final FilmsActivity activity;
    public final ExecutorService executor;
    public final int kind;

    public ClearListTask(FilmsActivity activity, ExecutorService executor, int kind) {
        this.activity = activity;
        this.executor = executor;
        this.kind = kind;
    }

    @Override
    public void run() {
        FilmsActivity a = activity;
        if (kind == 1) {
            a.database.getWatchHistoryDao().deleteWatchHistory(a.userId);
        } else {
            // Favourites go by profile and playlist, while history (kind 1) is deleted by profile
            // id alone.
            a.database.getMovieFavoriteDao().deleteFavoriteMoviesByUser(a.userId, a.playlistId);
            a.database.getSerieFavoriteDao().deleteFavoriteSeriesByUser(a.userId, a.playlistId);
        }
        // Toast and reload must touch views, so they are posted to the UI thread after the
        // deletes.
        a.runOnUiThread(() -> {
            Toast.makeText(a, kind == 1 ? R.string.toast_historique_effac : R.string.toast_tous_les_favoris_ont, Toast.LENGTH_SHORT).show();
            a.reloadSpecialGroup();
        });
        // shutdown() lets queued work finish but refuses any later submission to this executor.
        executor.shutdown();
    }
}
