package app.ui;

import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

/**
 * Mode 0 opens details, mode 1 prepares and applies favourite state true, mode 2 shows the menu at
 * anchorView, mode 3 applies false. Any other mode queues a database task.
 */
public final class SerieTask implements Runnable {
    public final int mode;
    public final FilmsActivity activity;
    public final SerieEntity serie;

    public SerieTask(FilmsActivity filmsActivity, SerieEntity serieEntity, int i) {
        this.mode = i;
        this.activity = filmsActivity;
        this.serie = serieEntity;
    }

    @Override
    public final void run() {
        SerieEntity serieEntity = this.serie;
        FilmsActivity filmsActivity = this.activity;
        switch (this.mode) {
            case 0:
                DecelerateInterpolator decelerateInterpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                filmsActivity.openSerieDetails(serieEntity);
                return;
            case 1:
                DecelerateInterpolator decelerateInterpolator2 = FilmsActivity.DECELERATE_INTERPOLATOR;
                filmsActivity.prepareSerie(serieEntity);
                filmsActivity.applyFavoriteState(serieEntity, true);
                return;
            case 2:
                filmsActivity.showSerieMenu(serieEntity, filmsActivity.anchorView);
                return;
            case 3:
                DecelerateInterpolator decelerateInterpolator3 = FilmsActivity.DECELERATE_INTERPOLATOR;
                filmsActivity.prepareSerie(serieEntity);
                filmsActivity.applyFavoriteState(serieEntity, false);
                return;
            default:
                DecelerateInterpolator decelerateInterpolator4 = FilmsActivity.DECELERATE_INTERPOLATOR;
                // Nothing is queued when the database is not ready or no instance is returned.
                if (AppDatabase.isDatabaseReady(filmsActivity.getApplicationContext())) {
                    AppDatabase appDatabase = AppDatabase.getInstance(filmsActivity.getApplicationContext());
                    if (appDatabase != null) {
                        FilmsActivity.postDatabaseTask(new UiActionRunnable(appDatabase, serieEntity, 18));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
