package app.ui;

import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import com.albevo.wave_iptv.VideoPlayerActivity;

import javax.net.ssl.SSLHandshakeException;

/**
 * Error listener of the VOD player's fallback player (started on url): an HTTPS handshake failure
 * retries over HTTP, a playlist that does not parse goes back to the original URL, anything else
 * shows the error and closes the player.
 */
public final class PlayerHolder implements Player.Listener {
    public final VideoPlayerActivity activity;
    public final String url;

    public PlayerHolder(VideoPlayerActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        VideoPlayerActivity activity = this.activity;
        if (activity.isExiting || activity.isFinishing()) return;
        Throwable root = VideoPlayerActivity.getRootCause(error);
        if (root instanceof SSLHandshakeException && url != null && url.startsWith("https://")) {
            activity.runOnUiThread(new RetryPlaybackRunnable(this, url.replace("https://", "http://"), 0));
        } else if (root instanceof ParserException && activity.currentUrl != null && !activity.currentUrl.equals(url)) {
            activity.runOnUiThread(new RetryPlaybackRunnable(this, activity.currentUrl, 1));
        } else {
            activity.runOnUiThread(new PlaybackRecoveryRunnable(this, 1));
        }
    }
}
