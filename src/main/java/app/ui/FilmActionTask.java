/*
 * Runs one film action for FilmsActivity, chosen by kind. Kind 0 opens the film at once; any other
 * kind hands a UiActionRunnable with mode 17 to FilmsActivity.runInBackground.
 */
package app.ui;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmEntity;
import com.albevo.wave_iptv.FilmsActivity;

public final class FilmActionTask implements Runnable {
    public final int kind;
    public final FilmsActivity activity;
    public final FilmEntity film;

    public FilmActionTask(FilmsActivity filmsActivity, FilmEntity filmEntity, int kind) {
        this.kind = kind;
        this.activity = filmsActivity;
        this.film = filmEntity;
    }

    public final void run() {
        FilmEntity filmEntity = this.film;
        FilmsActivity filmsActivity = this.activity;
        switch (this.kind) {
            case 0:
                filmsActivity.openFilm(filmEntity);
                return;
            default:
                // Nothing happens when the database is not ready or getInstance returns null, and
                // neither case is reported.
                if (AppDatabase.isDatabaseReady(filmsActivity.getApplicationContext())) {
                    AppDatabase instance = AppDatabase.getInstance(filmsActivity.getApplicationContext());
                    if (instance != null) {
                        FilmsActivity.runInBackground(new UiActionRunnable(instance, filmEntity, 17));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
