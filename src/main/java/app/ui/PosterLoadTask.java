/*
 * Loads a series poster in two steps through one Runnable class. Mode 0 looks the series up in the
 * app database by its string id. It then posts a mode 1 copy carrying the poster URL to the
 * activity handler, and mode 1 has Glide load that URL into the ImageView.
 */
package app.ui;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PosterLoadTask implements Runnable {
    public final int mode;
    public final VideoPlayerActivity activity;
    public final String imageUrl;
    public final ImageView imageView;

    public PosterLoadTask(VideoPlayerActivity videoPlayerActivity, String str, ImageView imageView, int mode) {
        this.mode = mode;
        this.activity = videoPlayerActivity;
        this.imageUrl = str;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        ImageView imageView = this.imageView;
        // In mode 0 this string is the series id; in mode 1 it is the image URL.
        String str = this.imageUrl;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (this.mode) {
            case 0:
                videoPlayerActivity.getClass();
                try {
                    // Only the lookup happens in mode 0; its result crosses to the handler, so the
                    // Glide call runs on the handler's thread.
                    SerieEntity s = AppDatabase.getInstance(
                            videoPlayerActivity.getApplicationContext())
                            .getSerieDao().findByStringId(str);
                    // An unknown id yields a null URL, which mode 1 treats as nothing to load.
                    String posterUrl = s != null ? s.posterUrl : null;
                    videoPlayerActivity.handler.post(new PosterLoadTask(videoPlayerActivity, posterUrl, imageView, 1));
                } catch (Exception unused) {
                    // Any lookup error ends the task silently and the view keeps its current
                    // image.
                    return;
                }
                return;
            default:
                videoPlayerActivity.getClass();
                // A null or empty URL never reaches Glide, so no placeholder is set either.
                if (str == null || str.isEmpty()) {
                    return;
                }
                RequestBuilder request = (RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(videoPlayerActivity.getApplicationContext()).load(str).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)).placeholder(R.drawable.placeholder_episode)).error(R.drawable.placeholder_episode);
                DrawableTransitionOptions transitionOptions = new DrawableTransitionOptions();
                // The placeholder also stands in when loading fails, and new images cross-fade in
                // over 300 ms.
                transitionOptions.crossFade(300);
                request.transition(transitionOptions).into(imageView);
        }
    }
}
