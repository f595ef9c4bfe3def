package ui;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

/**
 * One row of the VOD player's subtitle dialog: kind 1 "no subtitles", 2 a subtitle track (format
 * and group set), 3 the subtitle appearance settings.
 */
public final class TrackOption {
    public final int kind;
    public final Format format;
    public final Tracks.Group group;

    public TrackOption(int kind, Format format, Tracks.Group group) {
        this.kind = kind;
        this.format = format;
        this.group = group;
    }
}
