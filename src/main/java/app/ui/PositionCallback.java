package app.ui;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.media3.ui.PlayerView;

import com.albevo.wave_iptv.VideoPlayerActivity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * What the player's display settings need from their host (kind 4: the VOD player; kind 5: the
 * live player): its window, for the preferred display mode, and the view its video is drawn on.
 */
public final class PositionCallback {
    public final Activity activity;
    public final int kind;

    public PositionCallback(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public Window getWindow() {
        return activity.getWindow();
    }

    public WindowManager getWindowManager() {
        return activity.getWindowManager();
    }

    public View getSurfaceView() {
        PlayerView view = kind == 5 ? ((VideoPlayerActivity_TV) activity).playerView : ((VideoPlayerActivity) activity).playerView;
        return view != null ? view.getVideoSurfaceView() : null;
    }
}
