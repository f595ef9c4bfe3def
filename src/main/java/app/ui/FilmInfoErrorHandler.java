package app.ui;

import android.util.Log;

import java.util.function.Function;

/** The film-info request failed: the player keeps the stored details and only logs. */
public final class FilmInfoErrorHandler implements Function<Throwable, Void> {
    public final int filmId;

    public FilmInfoErrorHandler(int filmId) {
        this.filmId = filmId;
    }

    @Override
    public Void apply(Throwable error) {
        Log.w("VideoPlayerActivity", "Infos du film " + filmId + " indisponibles", error);
        return null;
    }
}
