package app.ui;

import android.content.Intent;

import broadcast.BroadcastHelper;
import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Posted on the player's handler once a film's progress is saved as watched: tells the catalogue
 * and details screens (local broadcast ACTION_CONTENT_WATCHED) so they refresh the film's mark.
 */
public final class PlayerFilmTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final int filmId;
    public final int kind;

    public PlayerFilmTask(VideoPlayerActivity activity, int filmId, int kind) {
        this.activity = activity;
        this.filmId = filmId;
        this.kind = kind;
    }

    @Override
    public void run() {
        Intent intent = new Intent("com.albevo.wave_iptv.ACTION_CONTENT_WATCHED");
        intent.putExtra("contentType", "film");
        intent.putExtra("filmId", filmId);
        intent.putExtra("isWatched", true);
        BroadcastHelper.getInstance(activity).sendBroadcast(intent);
    }
}
