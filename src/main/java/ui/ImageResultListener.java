/*
 * Glide request listener that only logs a failed series image under the SerieDetailsActivity tag,
 * labelling kind 1 as the backdrop and any other kind as the poster.
 */
package ui;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/** Logs a failed series image (kind 0 poster, 1 backdrop); Glide then shows the error drawable. */
public final class ImageResultListener implements RequestListener<Drawable> {
    public final int kind;

    public ImageResultListener(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        Log.w("SerieDetailsActivity", (kind == 1 ? "Backdrop" : "Poster") + " non chargé: " + model, e);
        // Returning false marks the failure as not handled, so Glide's own failure handling still
        // runs.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Returning false lets Glide put the loaded drawable into the target as usual.
        return false;
    }
}
