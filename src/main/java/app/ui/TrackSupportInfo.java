/*
 * Captures one track of a media3 Tracks.Group: the group, its media TrackGroup, the track index
 * and that track's support level, all read once at construction.
 */
package app.ui;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

public final class TrackSupportInfo {
    public final Tracks.Group group;
    public final TrackGroup trackGroup;
    public final int trackIndex;
    public final int support;

    public TrackSupportInfo(Tracks.Group group, int index) {
        this.group = group;
        this.trackGroup = group.getMediaTrackGroup();
        this.trackIndex = index;
        this.support = group.getTrackSupport(index);
    }
}
