/*
 * Restarts playback on the video player activity, reached through the error listener's activity
 * field, with a new URL. Every mode releases the current player, stores the URL in the activity's
 * intent under "videoUrl" and then calls setSourceUrl with it. Mode 0, logged as the SSL fallback
 * to HTTP, also clears the player field after release. Mode 1 and the default branch are
 * identical: they ignore any exception from release and leave the released instance in the field.
 */
package app.ui;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class RetryPlaybackRunnable implements Runnable {
    public final int mode;
    public final String url;
    public final VideoPlayerErrorListener holder;

    public RetryPlaybackRunnable(VideoPlayerErrorListener playerHolder, String str, int i) {
        this.mode = i;
        this.holder = playerHolder;
        this.url = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String str = this.url;
        VideoPlayerErrorListener playerHolder = this.holder;
        switch (this.mode) {
            case 0:
                VideoPlayerActivity videoPlayerActivity = playerHolder.activity;
                // Clearing the field after release means later code that checks player != null
                // will not reach the released instance.
                if (videoPlayerActivity.player != null) {
                    Log.d("VideoPlayerActivity", "[SSL-FALLBACK] Libération du player actuel");
                    videoPlayerActivity.player.release();
                    videoPlayerActivity.player = null;
                }
                // The intent is updated before setSourceUrl runs, so from then on the intent and
                // the new source hold the same URL.
                videoPlayerActivity.getIntent().putExtra("videoUrl", str);
                Log.i("VideoPlayerActivity", "[SSL-FALLBACK] Réinitialisation avec URL HTTP");
                videoPlayerActivity.setSourceUrl(str);
                break;
            case 1:
                VideoPlayerActivity videoPlayerActivity2 = playerHolder.activity;
                // An exception from release is ignored so the new URL is still applied.
                try {
                    ExoPlayer exoPlayer = videoPlayerActivity2.player;
                    if (exoPlayer != null) {
                        exoPlayer.release();
                    }
                } catch (Exception unused) {
                }
                videoPlayerActivity2.getIntent().putExtra("videoUrl", str);
                videoPlayerActivity2.setSourceUrl(str);
                break;
            default:
                VideoPlayerActivity videoPlayerActivity3 = playerHolder.activity;
                try {
                    ExoPlayer exoPlayer2 = videoPlayerActivity3.player;
                    if (exoPlayer2 != null) {
                        exoPlayer2.release();
                    }
                } catch (Exception unused2) {
                }
                videoPlayerActivity3.getIntent().putExtra("videoUrl", str);
                videoPlayerActivity3.setSourceUrl(str);
                break;
        }
    }
}
