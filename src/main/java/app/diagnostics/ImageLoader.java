package app.diagnostics;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

/**
 * The live player's diagnostics collector: while the diagnostics dialog is open its analytics
 * listener is attached to the player and records the formats, audio session, dropped frames,
 * bandwidth and the last error that the report shows.
 */
public final class ImageLoader {
    public ExoPlayer attachedPlayer;
    public Format videoFormat;
    public Format audioFormat;
    public int audioSessionId;
    public long droppedFrames;
    public long bitrateEstimate;
    public long bytesLoaded;
    public String lastError;

    public final AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                androidx.media3.exoplayer.DecoderReuseEvaluation evaluation) {
            videoFormat = format;
        }

        @Override
        public void onAudioInputFormatChanged(EventTime eventTime, Format format,
                androidx.media3.exoplayer.DecoderReuseEvaluation evaluation) {
            audioFormat = format;
        }

        @Override
        public void onAudioSessionIdChanged(EventTime eventTime, int id) {
            audioSessionId = id;
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int count, long elapsedMs) {
            droppedFrames += count;
        }

        @Override
        public void onBandwidthEstimate(EventTime eventTime, int loadDurationMs, long loaded, long bitrate) {
            bytesLoaded += loaded;
            bitrateEstimate = bitrate;
        }

        @Override
        public void onPlayerError(EventTime eventTime, PlaybackException error) {
            lastError = error.getErrorCodeName();
        }
    };

    /** Clears what was collected; the attached player stays. */
    public void reset() {
        videoFormat = null;
        audioFormat = null;
        audioSessionId = 0;
        droppedFrames = 0;
        bitrateEstimate = 0;
        bytesLoaded = 0;
        lastError = null;
    }

    /** Takes the listener off the player it was attached to. */
    public void detach() {
        if (attachedPlayer != null) {
            attachedPlayer.removeAnalyticsListener(analyticsListener);
            attachedPlayer = null;
        }
    }
}
