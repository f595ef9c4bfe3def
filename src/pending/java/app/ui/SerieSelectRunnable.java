/*
 * Displays a series on the films screen, but only if the group key it was created for is still
 * current. A result arriving after the user has moved to another group is therefore dropped. Both
 * mode values run identical code, so the mode does not change the behavior.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.SerieEntity;

public final class SerieSelectRunnable implements Runnable {
    public final int mode;
    public final FilmsActivity activity;
    public final String groupKey;
    public final SerieEntity serie;

    public SerieSelectRunnable(FilmsActivity activity, String groupKey, SerieEntity serie, int i) {
        this.mode = i;
        this.activity = activity;
        this.groupKey = groupKey;
        this.serie = serie;
    }

    @Override
    public final void run() {
        SerieEntity serie = this.serie;
        String groupKey = this.groupKey;
        FilmsActivity activity = this.activity;
        switch (mode) {
            case 0:
                DecelerateInterpolator decelerateInterpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                // isCurrentKey alone decides the outcome. A stale key returns without touching the
                // screen.
                if (activity.isCurrentKey(groupKey)) {
                    activity.displaySerie(serie);
                    return;
                }
                return;
            default:
                decelerateInterpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                if (activity.isCurrentKey(groupKey)) {
                    activity.displaySerie(serie);
                    return;
                }
                return;
        }
    }
}
