package app.ui;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

/**
 * One audio track the VOD player may pick: its group and index, the rank of the preferred language
 * it matched (lower is better) and whether the device can pass it through undecoded.
 */
public final class TrackCandidate {
    public final Tracks.Group group;
    public final int trackIndex;
    public final Format format;
    public final int priority;
    public final boolean passthroughSupported;

    public TrackCandidate(Tracks.Group group, int trackIndex, Format format, int priority, boolean passthroughSupported) {
        this.group = group;
        this.trackIndex = trackIndex;
        this.format = format;
        this.priority = priority;
        this.passthroughSupported = passthroughSupported;
    }

    /**
     * The better language rank wins; on a tie a passthrough track wins when passthrough is
     * preferred, then more channels, then the higher bitrate.
     */
    public boolean isBetterThan(TrackCandidate other, boolean preferPassthrough) {
        if (priority != other.priority) {
            return priority < other.priority;
        }
        if (preferPassthrough && passthroughSupported != other.passthroughSupported) {
            return passthroughSupported;
        }
        if (format.channelCount != other.format.channelCount) {
            return format.channelCount > other.format.channelCount;
        }
        return format.bitrate > other.format.bitrate;
    }
}
