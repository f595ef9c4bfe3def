/*
 * Relays player events to the activity. A ready state clears loading, error and watchdog state,
 * resets the live-resume count and refreshes the HDR, Dolby Vision, quality and frame-rate
 * displays before an overlay refresh; buffering shows the loader and stamps the channel loader's
 * lastReadyTime; an ended live catch-up resumes the live point or restarts the stream. Errors go
 * to handlePlaybackError, a play request while isSearchActive re-prepares the player, track
 * changes log the audio tracks and refresh the same displays, and size changes reach the activity
 * and its player settings.
 */
package app.playback;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

import app.ui.PlayerActionTask2;

import app.ui2.AutoFramerateController;

public final class PlayerEventListener implements Player.Listener {
    public final ExoPlayer player;
    public final VideoPlayerActivity_TV activity;

    /**
     * player may be null; only onTracksChanged reads it, falling back to activity.player.
     */
    public PlayerEventListener(ExoPlayer player, VideoPlayerActivity_TV activity) {
        this.activity = activity;
        this.player = player;
    }

    /** The activity's standing listener: the handlers read the activity's current player. */
    public PlayerEventListener(VideoPlayerActivity_TV activity) {
        this(null, activity);
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        activity.updateLiveVisibility();
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        // Loading, error and watchdog state are cleared first, then the displays that depend on
        // the current tracks are refreshed.
        if (state == Player.STATE_READY) {
            // The stream plays: the loading dots go.
            new PlayerActionTask2(activity, 0).run();
            activity.resetPlaybackState();
            activity.resetErrorState();
            // Zeroes the live-resume count kept by PlaybackSessionController; lastResumeTime is
            // left alone.
            activity.getPlaybackHelper().resumeCount = 0;
            activity.resetWatchdogTimes();
            activity.restartIdleTimer();
            // Read afresh from the activity; when it is null the format and panel refresh below is
            // skipped.
            ExoPlayer exo = activity.player;
            if (exo != null) {
                activity.updatePositionText(exo.getCurrentPosition());
                activity.hasDolbyRetried = false;
                activity.checkDolbyVisionFormat();
                activity.applyHdrMode(exo.getCurrentTracks(), false);

                // Null when no video track is selected; describeFormat receives it unchanged.
                Format format = exo.getVideoFormat();
                activity.updateQualityButtonVisibility(activity.currentChannel);
                activity.ensureFramerateInfoPanel();
                framerate.FramerateInfoPanel autofps = activity.framerateInfoPanel;
                if (autofps != null) {
                    autofps.formatInfo = framerate.FramerateInfoPanel.describeFormat(format);
                    autofps.display.refresh();
                }
            }

            activity.setHintVisible(false);
            // With a main handler the overlay refresh is deferred 200 ms through
            // PlayerActionTask2; without one it runs at once.
            if (activity.mainHandler != null) {
                activity.mainHandler.postDelayed(
                        new PlayerActionTask2(activity, 6), 200L);
            } else {
                activity.refreshOverlay();
            }
        } else if (state == Player.STATE_BUFFERING) {
            activity.showLoading();
            ExoPlayer exo = activity.player;
            // Stamped only while playback is wanted, so buffering in a paused player records no
            // time.
            if (exo != null && exo.getPlayWhenReady()) {
                PlaybackWatchdog watchdog = activity.getChannelLoader();
                watchdog.lastReadyTime = SystemClock.elapsedRealtime();
            }
        } else if (state == Player.STATE_ENDED) {
            ExoPlayer exo = activity.player;
            if (exo != null && exo.getPlayWhenReady()) {
                // Only a live channel on a catch-up source is handled. resumeLive checks the same
                // condition, so a false result means no player or a failed seek, and the stream is
                // restarted instead.
                if (activity.isLiveStream() && activity.isMediaSourceCatchup) {
                    boolean resumed = activity.getPlaybackHelper().resumeLive(activity, "state-ended");
                    if (!resumed) {
                        activity.restartStream("state-ended");
                    }
                }
            }
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        activity.handlePlaybackError(error);
    }

    @Override
    public final void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (playWhenReady) {
            // This reason covers any setPlayWhenReady or play call made through the player API.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                if (activity.isSearchActive) {
                    Log.d("VideoPlayerActivity_TV",
                            "Manual playback resume detected after terminal error; resetting state");
                    activity.resetErrorState();
                    if (activity.player != null) {
                        activity.showLoading();
                        // prepare reloads the media if the player went idle, which it does after
                        // an error.
                        activity.player.prepare();
                        activity.player.play();
                        activity.resetWatchdogTimes();
                        activity.restartIdleTimer();
                    }
                }
            }
        }
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        // Prefers the player given at construction; the one-argument constructor leaves it null.
        ExoPlayer exo = player != null ? player : activity.player;
        Format format = exo != null ? exo.getVideoFormat() : null;
        if (tracks != null) {
            try {
                // Logs every audio track with index, mime, codec (the mime when codecs is empty),
                // language ('-' when empty), channels and sample rate; an exception only skips the
                // logging, not the updates below.
                int groupCount = tracks.getGroups().size();

                for (int groupIndex = 0; groupIndex < groupCount; ++groupIndex) {
                    Tracks.Group group = tracks.getGroups().get(groupIndex);
                    if (group.getType() == C.TRACK_TYPE_AUDIO) {
                        int length = group.length;

                        for (int trackIndex = 0; trackIndex < length; ++trackIndex) {
                            Format trackFormat = group.getTrackFormat(trackIndex);
                            boolean selected = group.isTrackSelected(trackIndex);
                            String mime = trackFormat.sampleMimeType;
                            String language = TextUtils.isEmpty(trackFormat.language)
                                    ? "-" : trackFormat.language;
                            String codec = TextUtils.isEmpty(trackFormat.codecs)
                                    ? mime : trackFormat.codecs;
                            Log.d("VideoPlayerAudio",
                                    "track=" + trackIndex + " mime=" + mime + " codec=" + codec
                                            + " lang=" + language + " ch=" + trackFormat.channelCount
                                            + "Hz=" + trackFormat.sampleRate + (selected ? " [SELECTED]"
                                            : ""));
                        }
                    }
                }
            } catch (Exception exception) {
                Log.w("VideoPlayerAudio", "Unable to log audio tracks", exception);
            }
        }

        activity.applyHdrMode(tracks, false);
        activity.updateQualityButtonVisibility(activity.currentChannel);
        activity.ensureFramerateInfoPanel();
        framerate.FramerateInfoPanel autofps = activity.framerateInfoPanel;
        if (autofps != null) {
            autofps.formatInfo = framerate.FramerateInfoPanel.describeFormat(format);
            autofps.display.refresh();
        }

        activity.hasDolbyRetried = false;
        activity.checkDolbyVisionFormat();
        // Overlay refresh deferred 150 ms when a main handler exists, otherwise immediate.
        if (activity.mainHandler != null) {
            activity.mainHandler.postDelayed(
                    new PlayerActionTask2(activity, 5), 150L);
        } else {
            activity.refreshOverlay();
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        // The activity handles the new size before the player settings see it.
        activity.onVideoSizeChanged(videoSize);
        activity.getPlayerSettings().onSizeChanged(videoSize);
    }
}
