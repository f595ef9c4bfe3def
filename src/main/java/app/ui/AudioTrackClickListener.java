/*
 * Handles a click on one audio-track row in the TV player's track list. If passthrough is not
 * supported, it passes the not-supported string resource to i_2.t and changes nothing else.
 * Otherwise it makes the clicked position the adapter's selection. When the activity has a player
 * and a track selector, it then does one of three things: refuses a passthrough-only track,
 * switches passthrough on and restarts the player, or applies a track-selection override. Every
 * path past the support check redraws the old and new rows and posts a ViewActionTask to the list.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.util.ObjectHolder;
import com.myapp.wave.R;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class AudioTrackClickListener implements View.OnClickListener {
    public final ScrollFocusHelper adapter;
    public final TrackSupportInfo option;
    public final int position;
    public final boolean passthroughSupported;
    public final RecyclerView recyclerView;

    public AudioTrackClickListener(ScrollFocusHelper scrollUtils, boolean needsPassthrough, int trackIndex, TrackSupportInfo storageScanner, RecyclerView recycler) {
        this.adapter = scrollUtils;
        this.passthroughSupported = needsPassthrough;
        this.position = trackIndex;
        this.option = storageScanner;
        this.recyclerView = recycler;
    }

    @Override
    public final void onClick(View view) {
        ScrollFocusHelper scrollFocusHelper = this.adapter;
        VideoPlayerActivity_TV videoPlayerActivity_TV = scrollFocusHelper.activity;
        boolean isAudioTrack = false;
        // When passthroughSupported is false, selectedIndex is left as it was and no row is
        // redrawn.
        if (!this.passthroughSupported) {
            androidx.media3.transformer.i_2.t(videoPlayerActivity_TV, R.string.audio_passthrough_status_not_supported, videoPlayerActivity_TV, 0);
        } else {
            // The old selection is captured before it is overwritten, so its row can still be
            // redrawn to show it is no longer selected.
            int previousIndex = scrollFocusHelper.selectedIndex;
            int currentIndex = this.position;
            scrollFocusHelper.selectedIndex = currentIndex;
            // With no player or track selector, the track logic is skipped, but the selection
            // still moves and rows are redrawn below.
            if (videoPlayerActivity_TV.player != null && videoPlayerActivity_TV.trackSelector != null) {
                TrackSupportInfo selectedOption = this.option;
                int support = selectedOption.support;
                // A support value of 1 with passthrough allowed goes to the else-if branch. A
                // value of 1 without it is refused. Any other value falls through to the override
                // at the track-selection step.
                if (!(support == 1 && videoPlayerActivity_TV.audioPassthroughAllowed)) {
                    if (support == 1 && !videoPlayerActivity_TV.audioPassthroughAllowed) {
                        androidx.media3.transformer.i_2.t(videoPlayerActivity_TV, R.string.audio_passthrough_status_not_supported, videoPlayerActivity_TV, 0);
                        if (previousIndex != currentIndex) {
                            scrollFocusHelper.notifyItemChanged(previousIndex);
                        }
                        scrollFocusHelper.notifyItemChanged(currentIndex);
                        RecyclerView unsupportedRecyclerView = this.recyclerView;
                        unsupportedRecyclerView.post(new ViewActionTask(scrollFocusHelper, unsupportedRecyclerView, 29));
                        return;
                    }
                } else if (!videoPlayerActivity_TV.audioFlagEnabled || !videoPlayerActivity_TV.passthroughActive) {
                    // The setting is persisted and both activity flags are set before
                    // restartPlayerForPassthrough is called.
                    ObjectHolder.getInstance(videoPlayerActivity_TV).setAudioPassthroughEnabled(true);
                    videoPlayerActivity_TV.audioFlagEnabled = true;
                    videoPlayerActivity_TV.passthroughActive = true;
                    videoPlayerActivity_TV.restartPlayerForPassthrough();
                    if (previousIndex != currentIndex) {
                        scrollFocusHelper.notifyItemChanged(previousIndex);
                    }
                    scrollFocusHelper.notifyItemChanged(currentIndex);
                    RecyclerView directRecyclerView = this.recyclerView;
                    directRecyclerView.post(new ViewActionTask(scrollFocusHelper, directRecyclerView, 29));
                    return;
                }
                // This index is the position within trackGroup, as required by
                // TrackSelectionOverride and getFormat.
                int trackIndex = selectedOption.trackIndex;
                List trackIndices = Collections.singletonList(trackIndex);
                TrackGroup trackGroup = selectedOption.trackGroup;
                TrackSelectionOverride trackSelectionOverride = new TrackSelectionOverride(trackGroup, trackIndices);
                DefaultTrackSelector.Parameters.Builder paramsBuilder = videoPlayerActivity_TV.trackSelector.getParameters().buildUpon();
                // Type 1 is the audio track type in Media3. Clearing earlier audio overrides
                // leaves only this one, and re-enabling the type undoes any earlier disabling of
                // audio.
                paramsBuilder.clearOverridesOfType(1);
                paramsBuilder.setTrackTypeDisabled(1, false);
                paramsBuilder.addOverride(trackSelectionOverride);
                videoPlayerActivity_TV.trackSelector.setParameters(paramsBuilder.build());
                // The MIME type is lower-cased with Locale.ROOT before the lookup in
                // MPEG_AUDIO_MIME_TYPES. An empty or null type leaves isAudioTrack false.
                String sampleMimeType = trackGroup.getFormat(trackIndex).sampleMimeType;
                if (!TextUtils.isEmpty(sampleMimeType)) {
                    isAudioTrack = VideoPlayerActivity_TV.MPEG_AUDIO_MIME_TYPES.contains(sampleMimeType.toLowerCase(Locale.ROOT));
                }
                if (isAudioTrack) {
                    videoPlayerActivity_TV.disablePassthroughForMpeg("audio-dialog");
                }
            }
            // The previous row is redrawn only when it differs, so clicking the already-selected
            // row refreshes that row once.
            if (previousIndex != currentIndex) {
                scrollFocusHelper.notifyItemChanged(previousIndex);
            }
            scrollFocusHelper.notifyItemChanged(currentIndex);
            RecyclerView directRecyclerView2 = this.recyclerView;
            directRecyclerView2.post(new ViewActionTask(scrollFocusHelper, directRecyclerView2, 29));
        }
    }
}
