package analytics;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/**
 * Follows the player the live player took over from the guide's preview: attached once per
 * player, it logs that player's errors.
 */
public final class PlayerAnalyticsListener implements AnalyticsListener {
    public ExoPlayer player;

    public void attach(ExoPlayer newPlayer) {
        if (player == newPlayer) {
            return;
        }
        if (player != null) {
            player.removeAnalyticsListener(this);
        }
        player = newPlayer;
        if (newPlayer != null) {
            newPlayer.addAnalyticsListener(this);
        }
    }

    @Override
    public void onPlayerError(EventTime eventTime, PlaybackException error) {
        Log.w("PlayerAnalytics", "player error " + error.getErrorCodeName(), error);
    }
}
