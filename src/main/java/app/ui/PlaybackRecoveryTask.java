/*
 * Runs one of three recovery steps for the plain video player activity after a playback error,
 * picked by mode. Mode 0 restarts a stalled player from the beginning. Mode 1 asks the activity to
 * rebuild the player with the reason "recovery". Any other mode shows an error toast and closes
 * the activity.
 */
package app.ui;

import android.widget.Toast;

import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlaybackRecoveryTask implements Runnable {
    public final int mode;
    public final VideoPlayerErrorListener owner;

    public PlaybackRecoveryTask(VideoPlayerErrorListener playerEventListener, int mode) {
        this.mode = mode;
        this.owner = playerEventListener;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                VideoPlayerActivity videoPlayerActivity = this.owner.activity;
                // Nothing happens when there is no player or it is already playing; otherwise it
                // seeks to position 0 and resumes.
                if (videoPlayerActivity.player == null || videoPlayerActivity.player.isPlaying()) break;
                if (videoPlayerActivity.player != null) {
                    try {
                        videoPlayerActivity.player.seekTo(0L);
                        videoPlayerActivity.player.play();
                        break;
                    }
                    catch (Exception e) {
                        androidx.media3.transformer.i_2.s(videoPlayerActivity, R.string.toast_erreur_lors_de_la_lecture_essayez_de_redemarrer_la, videoPlayerActivity, 1);
                    }
                    break;
                }
                break;
            }
            case 1: {
                this.owner.activity.restartPlayer("recovery");
                break;
            }
            default: {
                VideoPlayerActivity videoPlayerActivity = this.owner.activity;
                Toast.makeText(videoPlayerActivity, videoPlayerActivity.getString(R.string.toast_erreur_lors_de_la_1), Toast.LENGTH_SHORT).show();
                videoPlayerActivity.finish();
                break;
            }
        }
    }
}
