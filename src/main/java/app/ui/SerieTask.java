/*
 * Runnable bound to a FilmsActivity and a series. Mode 0 opens that series' details through the
 * activity, and every other mode does nothing.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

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
        }
    }
}
