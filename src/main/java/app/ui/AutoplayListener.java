/*
 * Reacts to player events for the video screen. When playback ends or fails, it removes the
 * activity's pending watchdog callback from the handler. At the end of an episode in series mode,
 * it reads the autoplay_enabled preference (default true) and asks whether a next episode exists.
 * AutoplayEndTask then does the follow-up work: either posted to the activity handler after a
 * delay, or run on the activity executor.
 */
package app.ui;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.iptv.util.ObjectHolder;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class AutoplayListener implements Player.Listener {
    public final VideoPlayerActivity activity;

    public AutoplayListener(VideoPlayerActivity videoPlayerActivity) {
        this.activity = videoPlayerActivity;
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        Log.d("VideoPlayerActivity", "AutoplayListener - isPlaying changé: " + z);
    }

    @Override
    public final void onPlaybackStateChanged(int i2) {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        Player player = videoPlayerActivity.player;
        if (player != null) {
            player.getCurrentPosition();
            videoPlayerActivity.player.getDuration();
        }
        // 4 is Player.STATE_ENDED in Media3; idle, buffering and ready changes only read position
        // and duration and take no further action.
        if (i2 == 4) {
            // Removes any pending post of the watchdog so it does not run after the stream has
            // ended.
            PlaybackWatchdog playbackWatchdog = videoPlayerActivity.autoHideTask;
            if (playbackWatchdog != null) {
                videoPlayerActivity.handler.removeCallbacks(playbackWatchdog);
            }
            if (!videoPlayerActivity.isSeries) {
                return;
            }
            videoPlayerActivity.isAutoplayTriggered = true;
            boolean z = ((SharedPreferences) ObjectHolder.getInstance(videoPlayerActivity).primary).getBoolean("autoplay_enabled", true);
            boolean hasNextEpisode2 = videoPlayerActivity.hasNextEpisode2();
            StringBuilder sb = new StringBuilder("AUTOPLAY: épisode suivant disponible=");
            sb.append(hasNextEpisode2);
            Log.d("VideoPlayerActivity", sb.toString());
            // Advancing needs both conditions; with autoplay off or no next episode,
            // AutoplayEndTask mode 1 runs on the executor instead, which the log describes as only
            // marking the episode seen.
            if (!z || !hasNextEpisode2) {
                Log.d("VideoPlayerActivity", "AUTOPLAY: Désactivé ou pas d'épisode suivant - Marquage comme vu uniquement");
                videoPlayerActivity.executor.execute(new AutoplayEndTask(this, 1));
                return;
            }
            Log.d("VideoPlayerActivity", "*** AUTOPLAY: Déclenchement du passage à l'épisode suivant à la fin (100%) ***");
            // The autoplay timing fields are reset before the switch, and mode 0 is posted to the
            // handler to run 500 ms later rather than inline.
            videoPlayerActivity.autoplayTriggered = false;
            videoPlayerActivity.autoplayStartTime = 0L;
            videoPlayerActivity.handler.postDelayed(new AutoplayEndTask(this, 0), 500L);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        Log.e("VideoPlayerActivity", "AutoplayListener - Erreur player: " + playbackException.getMessage());
        VideoPlayerActivity videoPlayerActivity = this.activity;
        // Errors only cancel the pending watchdog; no retry or autoplay is started from here.
        PlaybackWatchdog playbackWatchdog = videoPlayerActivity.autoHideTask;
        if (playbackWatchdog != null) {
            videoPlayerActivity.handler.removeCallbacks(playbackWatchdog);
        }
    }
}
