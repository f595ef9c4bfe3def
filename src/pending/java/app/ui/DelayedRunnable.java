package app.ui;

import androidx.media3.exoplayer.ExoPlayer;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * The live player's delayed steps, one per kind: 0 and 1 the clock tick (once a second), 2 hides
 * the hint, 3 ends a channel change the player never confirmed, 4 fades the status message out,
 * 5 retries the stream after a playback error, 6 commits the pending audio offset, 7 zaps to the
 * next channel once the channel cache has been reloaded.
 */
public final class DelayedRunnable implements Runnable {
    public final VideoPlayerActivity_TV activity;
    public final int kind;

    public DelayedRunnable(VideoPlayerActivity_TV activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        VideoPlayerActivity_TV a = activity;
        switch (kind) {
            case 0:
            case 1:
                a.updateClock();
                a.getHideHandler().postDelayed(this, 1000L);
                return;
            case 2:
                a.setHintVisible(false);
                return;
            case 3:
                a.resetPlaybackState();
                return;
            case 4:
                a.hideConnectionStatus();
                return;
            case 5: {
                ExoPlayer player = a.player;
                if (player != null) {
                    a.showLoading();
                    player.prepare();
                    player.play();
                    a.resetWatchdogTimes();
                    a.restartIdleTimer();
                }
                return;
            }
            case 6:
                if (a.audioOffsetPending) {
                    a.audioOffsetPending = false;
                    a.applyAudioOffset(a.pendingAudioOffset);
                }
                return;
            default:
                a.switchToNextChannel();
        }
    }
}
