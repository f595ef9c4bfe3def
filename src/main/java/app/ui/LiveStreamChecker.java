/*
 * Decides whether the TV player's current stream should be treated as live or of unknown length.
 * It answers false unless playback is active and a player exists. It also answers false when the
 * timeline window for the current item is neither live nor dynamic, or when the player reports a
 * positive, known duration. Otherwise it answers true, and it also answers true when reading the
 * player throws.
 */
package app.ui;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class LiveStreamChecker {
    public final VideoPlayerActivity_TV activity;

    public LiveStreamChecker(VideoPlayerActivity_TV videoPlayerActivity_TV) {
        this.activity = videoPlayerActivity_TV;
    }

    // True when the current stream is live/dynamic or its duration is unknown.
    public boolean isUnknownDuration() {
        VideoPlayerActivity_TV activity = this.activity;
        // The activity's shared Window is filled in place by getWindow, so no new Window is
        // created on each call.
        Timeline.Window window = activity.timelineWindow;
        boolean active = activity.isPlaybackActive();
        boolean result = false;
        if (active) {
            Player player = activity.player;
            if (player != null) {
                try {
                    Timeline currentTimeline = player.getCurrentTimeline();
                    if (currentTimeline != null && !currentTimeline.isEmpty()) {
                        int currentMediaItemIndex = activity.player.getCurrentMediaItemIndex();
                        // Without a current item, fall back to the last window
                        currentTimeline.getWindow(currentMediaItemIndex == -1
                                ? Math.max(0, currentTimeline.getWindowCount() - 1) : currentMediaItemIndex, window);
                        if (!window.isLive() && !window.isDynamic) {
                            return result;
                        }
                    }
                    long duration = activity.player.getDuration();
                    // -9223372036854775807 is Media3's C.TIME_UNSET, which getDuration returns
                    // while the duration is unknown.
                    if (duration != -9223372036854775807L && duration != Long.MAX_VALUE && duration > 0L) {
                        return result;
                    }
                } catch (Exception e) {
                }
                result = true;
            }
        }
        return result;
    }
}
