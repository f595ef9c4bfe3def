package app.ui;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * Delayed action chosen by target and kind. Search screen, kind 4 (a second after a submitted
 * query): the first result takes the focus once results are shown. The live player, one per kind:
 * 0 and 1 the clock tick (once a second), 2 hides the hint, 3 ends a channel change the player
 * never confirmed, 4 fades the status message out, 5 retries the stream after a playback error,
 * 6 commits the pending audio offset, 7 zaps to the next channel once the channel cache has been
 * reloaded.
 */
public final class DelayedRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DelayedRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (target instanceof VideoPlayerActivity_TV) {
            runLivePlayer((VideoPlayerActivity_TV) target);
            return;
        }
        if (kind == 4) {
            GlobalSearchActivity activity = (GlobalSearchActivity) target;
            if (!activity.isFinishing() && activity.resultsList.getVisibility() == View.VISIBLE && activity.resultsList.getChildCount() > 0) {
                activity.resultsList.getChildAt(0).requestFocus();
            }
        }
    }

    private void runLivePlayer(VideoPlayerActivity_TV a) {
        switch (kind) {
            case 0:
            case 1:
                a.updateClock();
                a.hideHandler.postDelayed(this, 1000L);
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
