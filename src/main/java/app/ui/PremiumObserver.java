package app.ui;

import androidx.lifecycle.Observer;

import com.albevo.wave_iptv.SerieDetailsActivity;

import java.util.Set;

/**
 * Observer of a shared state, by kind. Kind 6: the favourite series ids, for the series details'
 * favourite button.
 */
public final class PremiumObserver implements Observer<Object> {
    public final Object target;
    public final int kind;

    public PremiumObserver(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        switch (kind) {
            case 6: {
                SerieDetailsActivity activity = (SerieDetailsActivity) target;
                if (activity.serie != null && value != null) {
                    activity.updateFavoriteButton(((Set<?>) value).contains(activity.serie.seriesId));
                }
                break;
            }
        }
    }
}
