package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Posted shortly after a resumed film or episode starts: moves the new player to the saved
 * position, or to the start when the saved position is at 99 % of the duration or more.
 */
public final class PlaybackRestartTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final long position;
    public final long duration;

    public PlaybackRestartTask(VideoPlayerActivity activity, long position, long duration) {
        this.activity = activity;
        this.position = position;
        this.duration = duration;
    }

    @Override
    public void run() {
        if (activity.player == null || position <= 0) return;
        activity.player.seekTo(duration > 0 && (float) position / duration >= 0.99f ? 0L : position);
    }
}
