/*
 * Estimates a video frame rate from the presentation timestamps the player reports just before
 * each frame is rendered, and also accepts rates pushed through submitRate or carried in the
 * frame's Format. Gaps between consecutive timestamps fill a rolling buffer of up to 120
 * intervals. Once at least 24 are held, their mean rate (after the optional adjuster) joins a
 * history whose median, sized by limits, becomes the candidate. Accepted values update
 * estimatedFps and are posted to the listener on the main looper through FramerateRunnable. reset
 * clears all accumulated state.
 */
package app.ui2;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class FrameRateEstimator implements VideoFrameMetadataListener {

    @Nullable
    public final FramerateCallback listener;
    @Nullable
    public final FramerateAdjuster adjuster;
    @Nullable
    public final FramerateSampleLimits limits;
    @NonNull
    public final String tag;
    @Nullable
    public ExoPlayer player;
    /**
     * Gaps between frames in microseconds, each positive and shorter than one second.
     */
    public final ArrayDeque<Long> frameIntervals = new ArrayDeque<>();
    public final ArrayDeque<Float> rateHistory = new ArrayDeque<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * C.TIME_UNSET means no previous frame exists yet, so the next frame only records its
     * timestamp.
     */
    public long lastFrameTimeUs = C.TIME_UNSET;
    public float estimatedFps = 0f;
    public long lastUpdateMs = 0L;

    public FrameRateEstimator(@Nullable FramerateCallback listener,
                              @Nullable FramerateSampleLimits limits,
                              @Nullable FramerateAdjuster adjuster,
                              @NonNull String tag) {
        this.listener = listener;
        this.limits = limits;
        this.adjuster = adjuster;
        this.tag = tag;
    }

    /**
     * Bounds match the decoder-sampling range used by the controller, 15–120 fps.
     */
    public static boolean isPlausibleFps(float fps) {
        return fps >= 15f && fps <= 120f && !Float.isNaN(fps) && !Float.isInfinite(fps);
    }

    /**
     * Clears the listener on whatever player is given, but forgets the stored player only if it is
     * that same one.
     */
    public final void detachFromPlayer(@Nullable ExoPlayer player) {
        if (player == null) return;
        try {
            player.clearVideoFrameMetadataListener(this);
        } catch (Exception ignored) {
        }
        if (this.player == player) {
            Log.d(tag, "FrameRateEstimator detachFromPlayer");
            this.player = null;
        }
    }

    /**
     * Unlike the timestamp path, a plausible value here is taken at once, with no 0.25 fps or 1.5
     * s gating, and the interval and rate histories are left unchanged.
     */
    public final void submitRate(float fps) {
        if (adjuster != null) {
            fps = adjuster.adjust(fps);
        }
        if (!isPlausibleFps(fps)) return;
        estimatedFps = fps;
        lastUpdateMs = SystemClock.elapsedRealtime();
        if (listener != null) {
            final float out = fps;
            handler.post(new FramerateRunnable(this, out, 0));
        }
    }

    public final void reset() {
        frameIntervals.clear();
        rateHistory.clear();
        lastFrameTimeUs = C.TIME_UNSET;
        lastUpdateMs = 0L;
        estimatedFps = 0f;
    }

    @Override
    public final void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, @Nullable Format format, @Nullable MediaFormat mediaFormat) {
        if (format != null && format.frameRate != Format.NO_VALUE && format.frameRate > 0f) {
            // Example: a format rate of 25 against an estimate of 24.98 (delta 0.02) is not
            // resubmitted, which avoids reposting the same rate on every frame.
            if (Math.abs(format.frameRate - estimatedFps) > 0.05f) {
                submitRate(format.frameRate);
            }
        }

        if (presentationTimeUs <= 0) {
            lastFrameTimeUs = presentationTimeUs;
            return;
        }

        long previous = lastFrameTimeUs;
        if (previous != C.TIME_UNSET) {
            long delta = presentationTimeUs - previous;

            // A backward or repeated timestamp (seek or discontinuity) empties the buffer; a gap
            // of one second or more is skipped without clearing it.
            if (delta <= 0 || delta >= 1_000_000) {
                if (delta <= 0) frameIntervals.clear();
                lastFrameTimeUs = presentationTimeUs;
                return;
            }

            frameIntervals.addLast(delta);
            while (frameIntervals.size() > 120) {
                frameIntervals.removeFirst();
            }

            if (frameIntervals.size() >= 24) {
                long sumDeltaUs = 0;
                for (Long d : frameIntervals) sumDeltaUs += d;
                float avgDeltaUs = (float) sumDeltaUs / frameIntervals.size();
                // Example: an average gap of 40000 µs gives 25 fps, and 41708 µs gives about
                // 23.976 fps.
                float fps = 1_000_000f / avgDeltaUs;

                FramerateAdjuster adjuster = this.adjuster;
                if (adjuster != null) {
                    fps = adjuster.adjust(fps);
                }

                FramerateSampleLimits limits = this.limits;
                // Without limits, window and minSamples are both 1, so the median is simply the
                // latest mean.
                int window = limits != null ? Math.max(1, limits.getMaxWindow()) : 1;
                int minSamples = limits != null ? Math.max(1, Math.min(limits.getMinSamples(), window)) : 1;

                rateHistory.addLast(fps);
                while (rateHistory.size() > window) {
                    rateHistory.removeFirst();
                }
                // Example: history [25.3, 24.9, 25.0] gives median 25.0, and four values sorted as
                // [24.9, 25.0, 25.1, 25.3] give 25.05; below minSamples the raw mean is used.
                if (rateHistory.size() >= minSamples) {
                    int n = rateHistory.size();
                    float[] arr = new float[n];
                    int i = 0;
                    for (Float v : rateHistory) arr[i++] = v;
                    Arrays.sort(arr);
                    float median;
                    if (n % 2 == 1) {
                        median = arr[n / 2];
                    } else {
                        median = (arr[n / 2] + arr[n / 2 - 1]) / 2f;
                    }
                    fps = median;
                }
                if (isPlausibleFps(fps)) {
                    long now = SystemClock.elapsedRealtime();
                    // A new value is accepted if it moves by at least 0.25 fps or if 1.5 s have
                    // passed since the last update.
                    boolean change = Math.abs(fps - estimatedFps) >= 0.25f;
                    boolean rateLimit = (now - lastUpdateMs) >= 1500L;

                    // Skip only small variations within the rate-limit window
                    if (change || rateLimit) {
                        estimatedFps = fps;
                        lastUpdateMs = now;
                        if (listener != null) {
                            handler.post(new FramerateRunnable(this, fps, 0));
                        }
                    }
                }
            }
        }

        lastFrameTimeUs = presentationTimeUs;
    }
}
