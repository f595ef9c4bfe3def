/*
 * Seeks the plain video player activity's player to a fixed position, with a guard picked by mode.
 * Mode 0 acts only when the player is ready, and then also starts playback and restarts the
 * watchdog. Any other mode acts only while the player is playing.
 */
package app.ui;

import androidx.media3.common.Player;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class SeekRunnable implements Runnable {
    public final int mode;
    public final VideoPlayerActivity activity;
    public final long position;

    public SeekRunnable(VideoPlayerActivity videoPlayerActivity, long position, int mode) {
        this.mode = mode;
        this.activity = videoPlayerActivity;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                VideoPlayerActivity videoPlayerActivity = this.activity;
                Player player = videoPlayerActivity.player;
                // State 3 is Player.STATE_READY; in any other state, or with no player, the seek
                // is skipped.
                if (player == null || player.getPlaybackState() != 3) break;
                videoPlayerActivity.player.seekTo(this.position);
                videoPlayerActivity.player.setPlayWhenReady(true);
                videoPlayerActivity.restartPlaybackWatchdog();
                break;
            }
            default: {
                VideoPlayerActivity videoPlayerActivity = this.activity;
                Player player = videoPlayerActivity.player;
                if (player == null || !player.isPlaying()) break;
                videoPlayerActivity.player.seekTo(this.position);
                break;
            }
        }
    }
}
