package media;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import androidx.media3.ui.PlayerView;

/**
 * The Surface the player view renders video into (its SurfaceView's holder, or a TextureView's
 * texture), or null while there is none.
 */
public final class SurfaceUtil {
    private SurfaceUtil() {
    }

    public static Surface getSurface(PlayerView playerView) {
        if (playerView == null) {
            return null;
        }
        View view = playerView.getVideoSurfaceView();
        if (view instanceof SurfaceView) {
            Surface surface = ((SurfaceView) view).getHolder().getSurface();
            return surface != null && surface.isValid() ? surface : null;
        }
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTexture() != null) {
            return new Surface(((TextureView) view).getSurfaceTexture());
        }
        return null;
    }
}
