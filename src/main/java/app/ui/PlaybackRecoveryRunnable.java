/*
 * Runs a recovery step for the video player's error listener. Kind 0 restarts playback from the
 * start when a player exists but is not playing. Any other kind shows an error toast and closes
 * the activity.
 */
package app.ui;

import android.widget.Toast;

import androidx.media3.common.Player;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlaybackRecoveryRunnable implements Runnable {
    public final int kind;
    public final VideoPlayerErrorListener holder;

    public PlaybackRecoveryRunnable(VideoPlayerErrorListener playerHolder, int i) {
        this.kind = i;
        this.holder = playerHolder;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VideoPlayerErrorListener playerHolder = this.holder;
                VideoPlayerActivity videoPlayerActivity = playerHolder.activity;
                Player player = videoPlayerActivity.player;
                // A playing player is left alone, and a null player leads to no action, so only an
                // existing, stopped player is retried.
                if (player == null || !player.isPlaying()) {
                    Player player2 = videoPlayerActivity.player;
                    if (player2 != null) {
                        try {
                            // Seeks to position 0, then plays. If either call throws, the
                            // exception is caught and an error message is shown instead of
                            // propagating.
                            player2.seekTo(0L);
                            videoPlayerActivity.player.play();
                            return;
                        } catch (Exception unused) {
                            androidx.media3.transformer.i_2.s(videoPlayerActivity, R.string.toast_erreur_lors_de_la_lecture_essayez_de_redemarrer_la, videoPlayerActivity, 1);
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                VideoPlayerActivity videoPlayerActivity2 = this.holder.activity;
                Toast.makeText(videoPlayerActivity2, videoPlayerActivity2.getString(R.string.toast_erreur_lors_de_la_1), Toast.LENGTH_SHORT).show();
                // finish() runs right after the toast, so this path always ends the player screen.
                videoPlayerActivity2.finish();
                return;
        }
    }
}
