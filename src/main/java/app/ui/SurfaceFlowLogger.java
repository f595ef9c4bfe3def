/*
 * Writes log lines about playback state, dropped frames, errors and rendering surfaces by
 * listening to the player's analytics events for the TV player activity. Each callback reads the
 * activity's current player and player view at the time of the event rather than keeping its own
 * copy. Every message carries a SurfaceFlow prefix under the activity's log tag, so these lines
 * can be filtered together.
 */
package app.ui;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.albevo.wave_iptv.VideoPlayerActivity_TV;

public final class SurfaceFlowLogger implements AnalyticsListener {
    public final VideoPlayerActivity_TV activity;

    public SurfaceFlowLogger(VideoPlayerActivity_TV activity) {
        this.activity = activity;
    }

    @Override
    public final void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
        Player p = this.activity.player;
        // The player may be null when the event arrives; -1 is then passed to playbackStateName in
        // place of a real state.
        Log.w("VideoPlayerActivity_TV", "SurfaceFlow: onDroppedVideoFrames dropped=" + droppedFrames + " elapsedMs=" + elapsedMs + " state=" + VideoPlayerActivity_TV.playbackStateName(this.activity, p != null ? p.getPlaybackState() : -1));
    }

    @Override
    public final void onPlaybackStateChanged(AnalyticsListener.EventTime eventTime, int state) {
        Player p = this.activity.player;
        // The state logged is the one delivered by the callback, not read back from the player;
        // playing is reported false when there is no player.
        Log.d("VideoPlayerActivity_TV", "SurfaceFlow: playbackStateChanged state=" + VideoPlayerActivity_TV.playbackStateName(this.activity, state) + " playing=" + (p != null && p.isPlaying()) + " target=" + VideoPlayerActivity_TV.describeSurface(this.activity.playerView));
    }

    @Override
    public final void onPlayerError(AnalyticsListener.EventTime eventTime, PlaybackException error) {
        Player p = this.activity.player;
        // The error is passed as the throwable argument, so its stack trace is written with the
        // message.
        Log.e("VideoPlayerActivity_TV", "SurfaceFlow: playerError state=" + VideoPlayerActivity_TV.playbackStateName(this.activity, p != null ? p.getPlaybackState() : -1) + " target=" + VideoPlayerActivity_TV.describeSurface(this.activity.playerView), error);
    }

    @Override
    public final void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        String outputDesc;
        // Builds a description of where the first frame went: a Surface also reports whether it is
        // still valid, and other outputs show their class name. All of them use the identity hash,
        // so lines about the same object can be matched.
        if (output == null) {
            outputDesc = "output=<null>";
        } else if (output instanceof Surface) {
            Surface surface = (Surface) output;
            outputDesc = "output=Surface@" + System.identityHashCode(surface) + " valid=" + surface.isValid();
        } else if (output instanceof SurfaceTexture) {
            outputDesc = "output=SurfaceTexture@" + System.identityHashCode(output);
        } else {
            outputDesc = "output=" + output.getClass().getSimpleName() + "@" + System.identityHashCode(output);
        }
        // The identity hash of a null player is 0, so a 0 here means the activity had no player
        // when the frame was reported.
        Log.d("VideoPlayerActivity_TV", "SurfaceFlow: onRenderedFirstFrame player=" + System.identityHashCode(this.activity.player) + " " + outputDesc + " target=" + VideoPlayerActivity_TV.describeSurface(this.activity.playerView) + " renderTimeMs=" + renderTimeMs);
    }

    @Override
    public final void onSurfaceSizeChanged(AnalyticsListener.EventTime eventTime, int width, int height) {
        Log.d("VideoPlayerActivity_TV", new StringBuilder().append("SurfaceFlow: onSurfaceSizeChanged ").append(width).append("x").append(height).append(" target=").append(VideoPlayerActivity_TV.describeSurface(this.activity.playerView)).toString());
    }

    @Override
    public final void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
        // Unlike the other callbacks, this one logs no target surface, only the video's own size,
        // the rotation still to apply and the pixel aspect ratio.
        Log.d("VideoPlayerActivity_TV", new StringBuilder().append("SurfaceFlow: onVideoSizeChanged ").append(videoSize.width).append("x").append(videoSize.height).append(" unappliedRotation=").append(videoSize.unappliedRotationDegrees).append(" pixelWidthHeightRatio=").append(videoSize.pixelWidthHeightRatio).toString());
    }
}
