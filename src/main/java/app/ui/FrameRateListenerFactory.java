package app.ui;

import app.ui2.FramerateAdjuster;
import app.ui2.FramerateCallback;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * The VOD player's side of the frame-rate estimator: measured rates are snapped to a standard
 * rate, and each estimate is applied to the display as the "Estimator" source.
 */
public final class FrameRateListenerFactory implements FramerateCallback, FramerateAdjuster {
    public final VideoPlayerActivity activity;

    public FrameRateListenerFactory(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFrameRate(float fps) {
        if (fps > 0f) activity.applyAutoFrameRate("Estimator", fps);
    }

    @Override
    public float adjust(float fps) {
        return VideoPlayerActivity.normalizeFrameRate(fps);
    }
}
