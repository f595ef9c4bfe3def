/*
 * Glide listener on the series details poster that releases the activity's postponed enter
 * transition whichever way the load ends.
 */
package ui;

import android.graphics.drawable.Drawable;

import com.albevo.wave_iptv.SerieDetailsActivity;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/** The shared poster's load ended (loaded or failed): the postponed enter transition may start. */
public final class PosterLoadListener implements RequestListener<Drawable> {
    public final SerieDetailsActivity activity;
    public final int kind;

    public PosterLoadListener(SerieDetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // A failed load also starts the transition, so the postponed screen does not keep waiting
        // for a poster that never arrives.
        activity.startEnterTransitionOnce();
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false in both callbacks leaves Glide to display the loaded image or the error
        // drawable itself.
        activity.startEnterTransitionOnce();
        return false;
    }
}
