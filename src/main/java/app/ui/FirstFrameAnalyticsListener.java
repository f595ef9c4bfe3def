/*
 * Analytics listener that keeps a reference to the player activity it was built with and overrides
 * the first-rendered-frame callback with an empty body, so that event produces no action.
 */
package app.ui;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.albevo.wave_iptv.VideoPlayerActivity;

public final class FirstFrameAnalyticsListener implements AnalyticsListener {
    public final VideoPlayerActivity activity;

    public FirstFrameAnalyticsListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRenderedFirstFrame(EventTime eventTime, Object output, long timeMs) {
    }
}
