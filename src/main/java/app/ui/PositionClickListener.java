/*
 * Applies a track choice from one of the live player's picker lists to its DefaultTrackSelector
 * and moves the adapter's check mark. Each click rebuilds the selector parameters from the current
 * ones. The audio kind replaces any audio override with the clicked track. The subtitle kind
 * either disables text tracks for row 0, or enables them with an override for the row's entry,
 * offset by one for the off row. Only the old and new rows are redrawn.
 */
package app.ui;

import android.util.Pair;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.Collections;

/**
 * Click on a row of a picker list, by kind. Kind 4: the live player's subtitle list; row 0 turns
 * subtitles off, row N selects text track entry N-1; kind 1: the live player's audio list, row N
 * selects audio track N. The check mark moves to the clicked row.
 */
public final class PositionClickListener implements View.OnClickListener {
    public final TrackSelectionAdapter adapter;
    public final int position;
    public final RecyclerView recyclerView;
    public final int kind;

    public PositionClickListener(TrackSelectionAdapter adapter, int position, RecyclerView recyclerView, int kind) {
        this.adapter = adapter;
        this.position = position;
        this.recyclerView = recyclerView;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        TrackSelectionAdapter adapter = this.adapter;
        VideoPlayerActivity_TV activity = adapter.activity;
        int previous = adapter.selectedPosition;
        // The selection is updated even when the activity has no trackSelector, so the check mark
        // still moves.
        adapter.selectedPosition = position;
        DefaultTrackSelector selector = activity.trackSelector;
        if (selector != null) {
            DefaultTrackSelector.Parameters.Builder builder = selector.getParameters().buildUpon();
            if (kind == 1) {
                TrackSupportInfo info = (TrackSupportInfo) adapter.trackList.get(position);
                // Clearing first keeps at most one audio override, and the audio track type is
                // re-enabled in case it was turned off.
                builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                builder.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false);
                builder.addOverride(new TrackSelectionOverride(info.trackGroup,
                        Collections.singletonList(info.trackIndex)));
            } else if (position == 0) {
                builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            } else {
                builder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                // Row 3, for example, uses trackList entry 2, which is a pair of track group and
                // track index.
                Pair entry = (Pair) adapter.trackList.get(position - 1);
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                builder.addOverride(new TrackSelectionOverride((TrackGroup) entry.first,
                        Collections.singletonList((Integer) entry.second)));
            }
            selector.setParameters(builder.build());
        }
        // Clicking the row that is already checked redraws it once instead of twice.
        if (previous != position) {
            adapter.notifyItemChanged(previous);
        }
        adapter.notifyItemChanged(position);
    }
}
