package androidx.media3.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;

import com.albevo.wave_iptv.VideoPlayerActivity;

import java.util.List;

import ui.TrackOption;

/**
 * The VOD player's dialog choices under this name; not part of Media3. Kind 5: the display format
 * list (fit, fill the screen, smart zoom, 16:9, 4:3, stretch, fixed height, fixed width), applied
 * and kept per film or episode as "aspect_ratio_<id>". Kind 6: the subtitle list (TrackOption
 * rows: none, appearance, a track), applied and kept per film or episode.
 */
public final class o_2 implements DialogInterface.OnClickListener {
    public static final int[] RESIZE_MODES = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM, -1, -1, AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH};

    public final VideoPlayerActivity activity;
    public final Object options;
    public final int kind;

    public o_2(VideoPlayerActivity activity, Object options, int kind) {
        this.activity = activity;
        this.options = options;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VideoPlayerActivity activity = this.activity;
        String key = activity.isSeries ? activity.currentEpisodeId : String.valueOf(activity.filmId);
        if (kind == 5) {
            if (activity.playerView == null) return;
            if (which == 3 || which == 4) {
                // 16:9 and 4:3 size the view to the ratio and save the resulting mode themselves.
                activity.applyAspectRatio(which == 3 ? 16f / 9f : 4f / 3f);
            } else {
                ViewGroup.LayoutParams params = activity.playerView.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                activity.playerView.setLayoutParams(params);
                activity.playerView.setResizeMode(RESIZE_MODES[which]);
                if (key != null) {
                    SharedPreferences prefs = activity.getSharedPreferences("PlayerPreferences", 0);
                    prefs.edit().putInt("aspect_ratio_" + key, RESIZE_MODES[which]).apply();
                }
            }
            activity.scheduleAutoHide();
            return;
        }
        TrackOption option = (TrackOption) ((List) options).get(which);
        if (activity.player == null) return;
        if (option.kind == 1) {
            activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters().buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            activity.saveSubtitlePreference(null, key);
        } else if (option.kind == 2) {
            Tracks.Group group = option.group;
            int index = 0;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                if (format.equals(option.format)) index = i;
            }
            activity.player.setTrackSelectionParameters(activity.player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), index)).build());
            activity.saveSubtitlePreference(option.format, key);
        } else {
            // The appearance row re-applies the subtitle style saved in the preferences.
            activity.applySubtitleStyle();
        }
        activity.scheduleAutoHide();
    }
}
