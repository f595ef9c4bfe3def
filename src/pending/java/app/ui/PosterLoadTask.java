package app.ui;

import android.widget.ImageView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Mode 0 reads the series poster URL from the database and posts mode 1 on the activity handler.
 * Mode 1 loads that URL into the image view.
 */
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
        String str = this.imageUrl;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (this.mode) {
            case 0:
                String[] strArr = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.getClass();
                try {
                    SerieEntity s = AppDatabase.getInstance(
                            videoPlayerActivity.getApplicationContext())
                            .getSerieDao().findSerie(str);
                    // A missing series posts a null URL, which mode 1 ignores.
                    String posterUrl = s != null ? s.posterUrl : null;
                    videoPlayerActivity.handler.post(new PosterLoadTask(videoPlayerActivity, posterUrl, imageView, 1));
                } catch (Exception unused) {
                    return;
                }
                return;
            default:
                String[] strArr2 = VideoPlayerActivity.forcedSubtitleKeywords;
                videoPlayerActivity.getClass();
                // A null or empty URL leaves the view untouched.
                if (str == null || str.isEmpty()) {
                    return;
                }
                com.bumptech.glide.p_2 request = (com.bumptech.glide.p_2) ((com.bumptech.glide.p_2) ((com.bumptech.glide.p_2) com.bumptech.glide.c_2.d(videoPlayerActivity.getApplicationContext()).l(str).d(x4.j.d)).f(R.drawable.placeholder_episode)).m(R.drawable.placeholder_episode);
                g5.b_2 transitionOptions = new g5.b_2();
                transitionOptions.a = new ca.b_2(300);
                request.N(transitionOptions).G(imageView);
        }
    }
}
