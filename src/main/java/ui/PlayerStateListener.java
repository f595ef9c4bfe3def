package ui;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * The VOD player's reaction to a stream's tracks: an unsupported video track starts the fallbacks;
 * otherwise the preferred audio language is picked (or any playable audio track), the subtitle
 * choice saved for this content is restored, and the technical info is refreshed.
 */
public final class PlayerStateListener implements Player.Listener {
    public final VideoPlayerActivity activity;
    public final String url;

    public PlayerStateListener(VideoPlayerActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        VideoPlayerActivity activity = this.activity;
        if (tracks.getGroups().isEmpty()) return;
        Format unsupported = VideoPlayerActivity.findUnsupportedVideoFormat(activity, tracks);
        if (unsupported != null) {
            VideoPlayerActivity.handleUnsupportedVideoTrack(activity, unsupported);
            return;
        }
        if (!activity.selectPreferredAudioTrack(tracks)) {
            VideoPlayerActivity.ensureAudioTrackSelected(activity);
        }
        String key = activity.isSeries ? activity.currentEpisodeId : String.valueOf(activity.filmId);
        if (key != null) activity.scheduleTrackRestore(key);
        activity.updateStreamInfo(activity.filmId);
    }
}
