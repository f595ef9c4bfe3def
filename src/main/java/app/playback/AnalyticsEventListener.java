/*
 * Listens to the player's analytics events and calls the activity's releasePlayer as soon as the
 * first video frame has been rendered.
 */
package app.playback;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class AnalyticsEventListener implements AnalyticsListener {
    public final VideoPlayerActivity_TV activity;

    public AnalyticsEventListener(VideoPlayerActivity_TV activity) {
        this.activity = activity;
    }

    @Override
    public final void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object o, long l) {
        activity.releasePlayer();
    }
}
