/*
 * Fills a TextView of VideoPlayerActivity with one field of a series looked up by string id, or
 * with a formatted date. Each field mode gets the database through AppDatabase.getInstance and
 * queries findByStringId. It then posts a TextUpdater carrying the value to the activity's
 * handler, or a HideLayoutRunnable if anything throws. The runnable mode numbers differ per field:
 * genre uses 5 and 6, director 2 and 4, cast 1 and 3. In the default mode, seriesId is passed as
 * the date argument to VideoPlayerActivity.formatAndSetDate.
 */
package app.ui;

import android.os.Handler;
import android.widget.TextView;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Modes 0, 1 and 2 read the series' genre, director or cast on the calling thread. They
 * touch textView only through the activity's handler, and the value is null when no series
 * matches. Any other mode only formats a date.
 */
public final class SeriesTitleLoader implements Runnable {
    public final int mode;
    public final VideoPlayerActivity activity;
    public final String seriesId;
    public final TextView textView;

    public SeriesTitleLoader(VideoPlayerActivity videoPlayerActivity, String seriesId, TextView textView, int mode) {
        this.mode = mode;
        this.activity = videoPlayerActivity;
        this.seriesId = seriesId;
        this.textView = textView;
    }

    @Override
    public final void run() {
        TextView textView = this.textView;
        String seriesId = this.seriesId;
        VideoPlayerActivity videoPlayerActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // The handler is read before the query so that both the success path and the
                // failure path can post through it.
                Handler handler = videoPlayerActivity.handler;
                try {
                    SerieEntity serieEntity = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext()).getSerieDao().findByStringId(seriesId);
                    String value = serieEntity != null ? serieEntity.genre : null;
                    // A null value is still posted when no series matches; nothing here filters it
                    // out.
                    handler.post(new TextUpdater(value, textView, 5));
                }
                catch (Exception exception) {
                    // Catches any exception from getInstance, the DAO or the query. Nothing is
                    // rethrown, and the view is handed to HideLayoutRunnable instead.
                    handler.post(new HideLayoutRunnable(textView, 6));
                }
                return;
            }
            case 1: {
                Handler handler = videoPlayerActivity.handler;
                try {
                    SerieEntity serieEntity = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext()).getSerieDao().findByStringId(seriesId);
                    String value = serieEntity != null ? serieEntity.director : null;
                    handler.post(new TextUpdater(value, textView, 2));
                }
                catch (Exception exception) {
                    handler.post(new HideLayoutRunnable(textView, 4));
                }
                return;
            }
            case 2: {
                Handler handler = videoPlayerActivity.handler;
                try {
                    SerieEntity serieEntity = AppDatabase.getInstance(videoPlayerActivity.getApplicationContext()).getSerieDao().findByStringId(seriesId);
                    String value = serieEntity != null ? serieEntity.cast : null;
                    handler.post(new TextUpdater(value, textView, 1));
                }
                catch (Exception exception) {
                    handler.post(new HideLayoutRunnable(textView, 3));
                }
                return;
            }
            default: {
                // Unlike modes 0 to 2, this call runs directly on the thread that invoked run,
                // with no handler post.
                VideoPlayerActivity.formatAndSetDate(textView, seriesId);
                return;
            }
        }
    }
}
