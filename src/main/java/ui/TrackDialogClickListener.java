/*
 * Applies an audio choice from a dialog. The clicked row index picks a (Format, Tracks.Group) pair
 * from options, and that pair becomes the player's only audio override. The format is then saved
 * against the current episode id or film id, and the controls' auto-hide is rescheduled.
 */
package ui;

import android.content.DialogInterface;

import androidx.core.util.Pair;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.List;

/**
 * The VOD player's audio track list: the chosen row's (format, group) becomes the audio override,
 * and the choice is saved for this film or episode and as the default audio language.
 */
public final class TrackDialogClickListener implements DialogInterface.OnClickListener {
    public final VideoPlayerActivity activity;
    public final List options;
    public final List labels;
    public final int kind;

    public TrackDialogClickListener(VideoPlayerActivity activity, List options, List labels, int kind) {
        this.activity = activity;
        this.options = options;
        this.labels = labels;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VideoPlayerActivity activity = this.activity;
        // A click with no player, or with an index outside the options list, does nothing.
        if (activity.player == null || which < 0 || which >= options.size()) return;
        Pair pair = (Pair) options.get(which);
        Format format = (Format) pair.first;
        Tracks.Group group = (Tracks.Group) pair.second;
        // The last track in the group whose format equals the chosen one wins. With no match,
        // index stays 0, the group's first track.
        int index = 0;
        for (int i = 0; i < group.length; i++) {
            if (group.getTrackFormat(i).equals(format)) index = i;
        }
        // Clearing the audio overrides first means only this group's track is forced.
        activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index)).build());
        activity.saveAudioTrackPreference(format, activity.isSeries ? activity.currentEpisodeId : String.valueOf(activity.filmId));
        activity.scheduleAutoHide();
    }
}
