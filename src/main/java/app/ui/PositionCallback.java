package app.ui;

import android.view.View;
import android.view.Window;

import com.albevo.wave_iptv.VideoPlayerActivity;

/**
 * What the player's display settings need from their host (kind 4: the VOD player): its window,
 * for the preferred display mode, and the view its video is drawn on.
 */
public final class PositionCallback {
    public final VideoPlayerActivity activity;
    public final int kind;

    public PositionCallback(VideoPlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public Window getWindow() {
        return activity.getWindow();
    }

    public View getSurfaceView() {
        return activity.playerView != null ? activity.playerView.getVideoSurfaceView() : null;
    }
}
