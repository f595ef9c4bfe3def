package ui;

import android.view.View;

import androidx.media3.common.Player;

import com.albevo.wave_iptv.VideoPlayerActivity;

/** Shows the loading dots while the VOD player buffers and hides them once it can play. */
public final class PlaybackStateListener implements Player.Listener {
    public final VideoPlayerActivity activity;

    public PlaybackStateListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        VideoPlayerActivity activity = this.activity;
        activity.isBuffering = state == Player.STATE_BUFFERING;
        if (state == Player.STATE_BUFFERING) {
            activity.showLoading();
        } else if (activity.loadingView != null) {
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}
