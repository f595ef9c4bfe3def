/*
 * For variant 0, reads the saved state of one film for the FilmDetailsActivity's current user and
 * playlist: whether it is a favorite, and its progress record. Both reads go through the
 * activity's database DAOs, and each read and the whole task are timed in debug logs. The result
 * comes back as a single Pair, so the caller gets both values together. Any other variant returns
 * null.
 */
package app.ui;

import android.util.Log;
import android.util.Pair;

import com.albevo.wave_iptv.FilmDetailsActivity;
import com.albevo.wave_iptv.entity.FilmProgressEntity;

import java.util.function.Supplier;

public final class BackgroundLoader implements Supplier {
    public final int variant;
    /**
     * Held as Object and cast to FilmDetailsActivity in variant 0. A target of another type throws
     * ClassCastException there.
     */
    public final Object target;
    public final int itemId;

    public BackgroundLoader(Object target, int itemId, int variant) {
        this.variant = variant;
        this.target = target;
        this.itemId = itemId;
    }

    @Override
    public final Object get() {
        switch (this.variant) {
            case 0:
                Object target = this.target;
                int filmId = this.itemId;
                FilmDetailsActivity filmDetailsActivity = (FilmDetailsActivity) target;
                long currentTimeMillis = System.currentTimeMillis();
                FilmProgressEntity filmProgressEntity = null;
                boolean isFavorite = false;
                // The defaults stand in for failure. If the favorite read throws, the result is
                // (null, false). If only the progress read throws, the favorite flag that was
                // already read is kept.
                try {
                    long currentTimeMillis2 = System.currentTimeMillis();
                    isFavorite = filmDetailsActivity.database.getMovieFavoriteDao().isFavoriteMovie(filmId, filmDetailsActivity.userId, filmDetailsActivity.playlistId);
                    Log.d("FilmDetailsActivity", "[PERF BG] DAO isFavorite: " + (System.currentTimeMillis() - currentTimeMillis2) + " ms");
                    long currentTimeMillis3 = System.currentTimeMillis();
                    filmProgressEntity = filmDetailsActivity.database.getFilmProgressDao().getFilmProgress(filmId, filmDetailsActivity.userId, filmDetailsActivity.playlistId);
                    Log.d("FilmDetailsActivity", "[PERF BG] DAO getProgress: " + (System.currentTimeMillis() - currentTimeMillis3) + " ms");
                } catch (Exception e) {
                    Log.e("FilmDetailsActivity", "Erreur chargement donn\u00e9es Progression/Favoris film en arri\u00e8re-plan", e);
                }
                Log.d("FilmDetailsActivity", "[PERF BG] T\u00e2che background (Progression/Favoris) termin\u00e9e: " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
                // The first element is null when the progress read did not complete, so callers
                // must handle a null progress.
                return Pair.create(filmProgressEntity, Boolean.valueOf(isFavorite));
        }
        return null;
    }
}
