/*
 * Runs as a once-per-second check while the activity's player is playing. It calls
 * triggerAutoplayFallback in three cases: the position stays stuck near the end, the position
 * stays past the duration for too long, or playback waits at 98% with a next episode and autoStart
 * on. Each time it triggers the fallback, it returns without rescheduling itself. Otherwise it
 * only logs whether a next episode is ready and reposts itself on the activity handler. Its three
 * fields carry state from one run to the next.
 */
package app.ui;

import android.util.Log;

import androidx.media3.common.Player;

import com.albevo.wave_iptv.EpisodeEntity;
import com.albevo.wave_iptv.VideoPlayerActivity;

public final class PlaybackWatchdog implements Runnable {
    public final VideoPlayerActivity activity;
    /**
     * overtimeStart of 0 means no overtime is being timed.
     */
    public long lastPosition = 0;
    public int stuckCount = 0;
    public long overtimeStart = 0;

    public PlaybackWatchdog(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        VideoPlayerActivity videoPlayerActivity = this.activity;
        Player player = videoPlayerActivity.player;
        // While the player is null or paused, no check runs, but the task still reschedules itself
        // at the end.
        if (player != null && player.isPlaying()) {
            long duration = videoPlayerActivity.player.getDuration();
            long currentPosition = videoPlayerActivity.player.getCurrentPosition();
            // Movement under 500 ms counts as stuck. At one run per second, five stuck runs in a
            // row are needed, and only past 95%: for a 3,000,000 ms duration the position must be
            // at least 2,850,000.
            if (Math.abs(currentPosition - this.lastPosition) < 500) {
                int i = this.stuckCount + 1;
                this.stuckCount = i;
                if (i >= 5 && duration > 0 && currentPosition >= 0.95d * duration) {
                    VideoPlayerActivity.triggerAutoplayFallback(this.activity, "lecteur bloqué");
                    return;
                }
            } else {
                this.stuckCount = 0;
            }
            this.lastPosition = currentPosition;
            // The first overtime run records the wall-clock time. The fallback fires on a later
            // run more than 10,000 ms after that, and the timer is cleared once the position is
            // back within the duration.
            if (duration > 0 && currentPosition > duration) {
                long j = this.overtimeStart;
                if (j == 0) {
                    this.overtimeStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - j > 10000) {
                    VideoPlayerActivity.triggerAutoplayFallback(this.activity, "dépassement durée");
                    return;
                }
            } else {
                this.overtimeStart = 0;
            }
            // Within the last 10 seconds, this block only logs whether the next episode can be
            // found; no state is changed.
            if (duration > 0 && duration - currentPosition < 10000 && videoPlayerActivity.hasNextEpisode2() && videoPlayerActivity.autoStart) {
                if (videoPlayerActivity.autoplayTriggered) {
                    Log.d("VideoPlayerActivity", "prepareForNextEpisode: Autoplay déjà en cours, ignoré");
                } else if (!videoPlayerActivity.isSeries) {
                    Log.d("VideoPlayerActivity", "prepareForNextEpisode: Pas du contenu série, ignoré");
                } else if (!videoPlayerActivity.hasNextEpisode2()) {
                    Log.d("VideoPlayerActivity", "prepareForNextEpisode: Pas d'épisode suivant, ignoré");
                } else {
                    EpisodeEntity nextEpisode = videoPlayerActivity.findNextEpisode();
                    if (nextEpisode != null) {
                        Log.d("VideoPlayerActivity", "prepareForNextEpisode: Épisode suivant prêt - S" + nextEpisode.season + "E" + nextEpisode.episodeNum + " (" + nextEpisode.getTitle() + ")");
                    } else {
                        Log.w("VideoPlayerActivity", "prepareForNextEpisode: findNextEpisode() a retourné null malgré hasNextEpisode()=true");
                    }
                }
            }
            // At 98%, e.g. 2,352,000 of 2,400,000 ms, the first run stamps autoplayStartTime on
            // the activity, and a run more than 5000 ms later triggers the fallback.
            if (duration > 0 && currentPosition >= 0.98d * duration && videoPlayerActivity.autoStart && videoPlayerActivity.hasNextEpisode2()) {
                long currentTimeMillis = System.currentTimeMillis();
                long j2 = videoPlayerActivity.autoplayStartTime;
                if (j2 == 0) {
                    videoPlayerActivity.autoplayStartTime = currentTimeMillis;
                } else if (currentTimeMillis - j2 > 5000) {
                    VideoPlayerActivity.triggerAutoplayFallback(this.activity, "attente 98%");
                    return;
                }
            }
        }
        // Reposting itself after every run that did not trigger the fallback keeps the check going
        // once per second.
        this.activity.handler.postDelayed(this, 1000L);
    }
}
