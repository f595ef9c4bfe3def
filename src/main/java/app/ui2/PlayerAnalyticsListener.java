/*
 * Media3 analytics listener that reacts to track, format, size and video-disable events. Each
 * reaction resets the controller's estimator and schedules a DelayedAction code on the main
 * handler. Whether controller.manager is active decides between re-applying the mode and resetting
 * detection. Nothing is scheduled when manager is null.
 */
package app.ui2;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.ui.ControllerBinding;

public final class PlayerAnalyticsListener implements AnalyticsListener {
    public final AutoFramerateController controller;

    public PlayerAnalyticsListener(AutoFramerateController controller) {
        this.controller = controller;
    }

    /**
     * Active binding: the estimator is reset and code 4 reruns applyAutoFramerate after 500 ms.
     * Otherwise code 5 falls to DelayedAction's default reset.
     */
    @Override
    public void onTracksChanged(EventTime eventTime, Tracks tracks) {
        // 轨道变化时重新应用帧率模式（可能切换了视频轨道）
        ControllerBinding mgr = controller.manager;
        if (mgr != null) {
            if(mgr.isActive()) {
                // Estimator 模式：重置后重新应用模式
                FrameRateEstimator est = controller.estimator;
                if (est != null) {
                    est.reset();
                }
                controller.getMainHandler().postDelayed(
                    new DelayedAction(PlayerAnalyticsListener.this, 4), 500
                );
            } else {
                // 其他模式：重置检测
                controller.getMainHandler().postDelayed(
                    new DelayedAction(PlayerAnalyticsListener.this, 5), 500
                );
            }
        }
    }

    @Override
    public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
        VideoPlayerActivity_TV activity = controller.host.activity;
        activity.releasePlayer();
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                                          DecoderReuseEvaluation evaluation) {
        // Format 切换时重置 estimator
        FrameRateEstimator estRef = controller.estimator;
        if (estRef != null) {
            estRef.reset();
        }

        if (format != null) {
            float frameRate = format.frameRate;
            // Format.NO_VALUE is -1, so the > 0 test alone excludes it; a rate is submitted only
            // if an estimator exists to receive it.
            if (frameRate != Format.NO_VALUE && frameRate > 0f && estRef != null) {
                // Format 提供了帧率，提交给 Estimator
                estRef.submitRate(frameRate);
            }
        }

        controller.reportFormat(format, "Format change");

        ControllerBinding mgr = controller.manager;
        if (mgr != null) {
            // In active mode nothing is scheduled here; the estimator reset and any submitted rate
            // drive detection instead.
            if (!mgr.isActive()) {
                // 非Estimator模式：延迟检测并应用
                controller.getMainHandler().postDelayed(
                    new DelayedAction(PlayerAnalyticsListener.this, 1), 500
                );
            }
        }
    }

    @Override
    public void onVideoDisabled(EventTime eventTime, DecoderCounters decoderCounters) {
        FrameRateEstimator est = controller.estimator;
        if (est != null) {
            est.reset();
        }
        ControllerBinding mgr = controller.manager;
        if (mgr != null) {
            // Code 0 resets detection after 500 ms; in active mode only the estimator reset above
            // happens.
            if (!mgr.isActive()) {
                // 非Estimator模式：重置检测
                controller.getMainHandler().postDelayed(new DelayedAction(PlayerAnalyticsListener.this, 0), 500);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
        // 视频尺寸变化时重新判定（可能切换了分辨率）
        ControllerBinding mgr = controller.manager;
        if (mgr != null) {
            // The active branch waits 1500 ms before code 2, longer than the 500 ms used for code
            // 3 and for the other events.
            if(mgr.isActive()) {
                // Estimator 模式：尺寸变化时重新应用模式
                FrameRateEstimator est = controller.estimator;
                if (est != null) {
                    est.reset();
                }
                controller.getMainHandler().postDelayed(
                    new DelayedAction(PlayerAnalyticsListener.this, 2), 1500
                );
            } else {
                controller.getMainHandler().postDelayed(
                    new DelayedAction(PlayerAnalyticsListener.this, 3), 500
                );
            }
        }
    }
}
