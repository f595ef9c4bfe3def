/*
 * Runnable posted for a VideoPlayerActivity's autoplay listener: mode 0 runs the episode-ended
 * handling, and any other mode marks the current episode watched.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class AutoplayEndTask implements Runnable {
    public final int mode;
    public final AutoplayListener host;

    public AutoplayEndTask(AutoplayListener autoplayListener, int i) {
        this.mode = i;
        this.host = autoplayListener;
    }

    @Override
    public final void run() {
        AutoplayListener autoplayListener = this.host;
        switch (this.mode) {
            case 0:
                VideoPlayerActivity videoPlayerActivity = autoplayListener.activity;
                try {
                    videoPlayerActivity.handleEpisodeEnded();
                    return;
                } catch (Exception e) {
                    // If the end handling throws, the error is logged and all three autoplay
                    // fields are reset, so autoplay is not left in its triggered state.
                    android.util.Log.e("VideoPlayerActivity", "Erreur lors du handleEpisodeEnded depuis autoplayListener", e);
                    videoPlayerActivity.autoplayTriggered = false;
                    videoPlayerActivity.autoplayStartTime = 0L;
                    videoPlayerActivity.isAutoplayTriggered = false;
                    return;
                }
            default:
                autoplayListener.activity.markEpisodeWatched();
                return;
        }
    }
}
