package app.ui2;

import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.VideoSize;

import app.ui.PositionCallback;

/**
 * A player's display settings: its host (window and video surface, under both names the players
 * read), the auto-resolution and native-resolution switches, read at creation and changed from the
 * menus, and the live player's screen-size limit.
 */
public final class PlayerSettings {
    public final PositionCallback activity;
    public final PositionCallback playerView;
    public boolean autoResolutionEnabled;
    public boolean autoResolution;
    public boolean nativeResolutionEnabled;
    /** True limits the video to the screen's real size; false allows up to 3840x2160. */
    public boolean useMaxResolution;
    public int lastIndex = -1;
    public int currentIndex = -1;

    public PlayerSettings(PositionCallback host) {
        this.activity = host;
        this.playerView = host;
    }

    /** Native resolution on: the video surface's buffer takes the video's own size. */
    public void applyVideoSize(VideoSize size) {
        View view = activity.getSurfaceView();
        if (view instanceof SurfaceView && size != null && size.width > 0 && size.height > 0) {
            ((SurfaceView) view).getHolder().setFixedSize(size.width, size.height);
        }
    }

    /** The video's size changed: with native resolution on, the surface follows it. */
    public void onSizeChanged(VideoSize size) {
        if (nativeResolutionEnabled) {
            applyVideoSize(size);
        }
    }

    /** Native resolution off: the surface's buffer follows the view's layout size again. */
    public void clearVideoSurface(View view) {
        if (view instanceof SurfaceView) {
            ((SurfaceView) view).getHolder().setSizeFromLayout();
        }
    }
}
