package tvui;

import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

import java.util.List;

/**
 * A video track group with the indices of its tracks that fit the asked HDR mode, and the best
 * format among them; the live player turns it into a track selection override.
 */
public final class VideoTrackChoice {
    public final Tracks.Group group;
    public final List<Integer> trackIndex;
    public final Format format;

    public VideoTrackChoice(Tracks.Group group, List<Integer> trackIndex, Format format) {
        this.group = group;
        this.trackIndex = trackIndex;
        this.format = format;
    }
}
