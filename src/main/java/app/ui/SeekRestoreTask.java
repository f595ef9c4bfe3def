package app.ui;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * Posted 50 ms after a new audio delay was applied with a short rewind: seeks back to the position
 * playback had before the rewind.
 */
public final class SeekRestoreTask implements Runnable {
    public final VideoPlayerActivity activity;
    public final long position;
    public final int kind;

    public SeekRestoreTask(VideoPlayerActivity activity, long position, int kind) {
        this.activity = activity;
        this.position = position;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.player != null) activity.player.seekTo(position);
    }
}
