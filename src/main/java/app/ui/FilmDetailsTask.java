package app.ui;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;
import com.albevo.wave_iptv.entity.MovieFavoriteEntity;

/**
 * Tâches runnable de {@link FilmDetailsActivity} :
 *
 * <ul>
 *   <li>{@link #LOAD_RESUME_POSITION_RUNNABLE} → lecture de la progression enregistrée,
 *       suite sur le thread UI (ou repli en cas d'erreur).</li>
 *   <li>{@link #TOGGLE_FAVORITE_RUNNABLE} → bascule du favori en base, mise à jour
 *       de {@link MovieFavoriteSync}, puis rafraîchissement de l'UI.</li>
 *   <li>autres valeurs → relecture de la progression enregistrée, suite sur le
 *       thread UI ; les erreurs sont ignorées.</li>
 * </ul>
 */
public final class FilmDetailsTask implements Runnable {
    static final int LOAD_RESUME_POSITION_RUNNABLE = 0;
    static final int TOGGLE_FAVORITE_RUNNABLE = 1;
    public final int kind;
    public final FilmDetailsActivity activity;
    public final int itemId;

    public FilmDetailsTask(final FilmDetailsActivity activity, final int itemId, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public void run() {
        // Database calls run on the calling thread; follow-up work goes to the UI thread.
        FilmDetailsActivity activity = this.activity;
        /* LOAD_RESUME_POSITION_RUNNABLE */
        if (kind == LOAD_RESUME_POSITION_RUNNABLE) {
            int itemId = this.itemId;
            try {
                FilmProgressEntity pRow = activity.database.getFilmProgressDao()
                        .getFilmProgress(itemId, activity.profileId, activity.playlistId);
                // pRow may be null when no progress is saved; it is passed through as is.
                activity.runOnUiThread(new FilmProgressSaveTask(activity, pRow, 0));
            } catch (Exception e) {
                // A failed read still posts a UI follow-up, so the screen gets a refresh either
                // way.
                activity.runOnUiThread(new FilmUiRefresh(activity, 0));
            }
        /* TOGGLE_FAVORITE_RUNNABLE : basculer + sauvegarder, puis rafraîchir l'UI */
        } else if (kind == TOGGLE_FAVORITE_RUNNABLE) {
            try {
                // Toggles from the in-memory flag. The flag changes only after the insert or
                // delete succeeds, so a failed write leaves it as it was.
                boolean add = !activity.isFavorite;
                int itemId = this.itemId;
                if (add) {
                    MovieFavoriteEntity f = new MovieFavoriteEntity(
                            activity.profileId, activity.playlistId, itemId);
                    activity.database.getMovieFavoriteDao().saveFavoriteMovie(f);
                } else {
                    activity.database.getMovieFavoriteDao().removeFavoriteMovie(itemId, activity.profileId, activity.playlistId);
                }
                activity.isFavorite = add;
                // The shared favorite state is updated after the database and the flag, then the
                // UI refreshes.
                MovieFavoriteSync.getInstance(activity)
                        .setFavorite(itemId, activity.isFavorite);
                activity.handler.post(new FilmUiRefresh(activity, 4));
            } catch (Exception e) {
                // Erreur signalée sur le thread UI
                activity.handler.post(
                        new FilmUiRefresh(activity, e, 13));
            }
        } else {
            // Same read as the first kind, but with mode 1, and a failure posts nothing.
            int itemId = this.itemId;
            try {
                FilmProgressEntity pRow = activity.database.getFilmProgressDao()
                        .getFilmProgress(itemId, activity.profileId, activity.playlistId);
                activity.runOnUiThread(new FilmProgressSaveTask(activity, pRow, 1));
            } catch (Exception e) {
            }
        }
    }
}
