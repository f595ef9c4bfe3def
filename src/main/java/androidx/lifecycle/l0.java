/*
 * Static helpers that wrap Android media calls: they read MediaFormat entries with fallback
 * values, build video PerformancePoint objects and set audio builder options. Each method is a
 * single delegating call, so the methods share no state and need no call order.
 */
package androidx.lifecycle;

import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public abstract class l0 {

    /**
     * Returns -1 when the format has no width entry, so callers can tell a missing value from a
     * real one. The height, bitrate, frame-rate and channel-count readers follow the same rule.
     */
    public static int A(MediaFormat mediaFormat) {
        return mediaFormat.getInteger("width", -1);
    }

    public static int C(MediaFormat mediaFormat) {
        return mediaFormat.getInteger("height", -1);
    }

    public static float a(MediaFormat mediaFormat) {
        return mediaFormat.getFloat("frame-rate", -1.0f);
    }

    public static int b(MediaFormat mediaFormat) {
        return mediaFormat.getInteger("bitrate", -1);
    }

    /**
     * Unlike the named readers, a missing key yields 0 here rather than -1.
     */
    public static int c(MediaFormat mediaFormat, String key) {
        return mediaFormat.getInteger(key, 0);
    }

    /**
     * Always returns the same fixed point: 1280 by 720 at 60 frames per second.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint d() {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint e(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void i() {
    }

    public static void l(AudioAttributes.Builder builder, int capturePolicy) {
        builder.setAllowedCapturePolicy(capturePolicy);
    }

    public static void m(AudioTrack.Builder builder, boolean offloaded) {
        builder.setOffloadedPlayback(offloaded);
    }

    /**
     * Changes the given format in place, so later reads of the codecs string find no entry.
     */
    public static void s(MediaFormat mediaFormat) {
        mediaFormat.removeKey("codecs-string");
    }

    public static int x(MediaFormat mediaFormat) {
        return mediaFormat.getInteger("channel-count", -1);
    }

}
