package util;

import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

/** The drawing surface behind a player's video view; null when the view has none yet. */
public final class CursorUtil {
    private CursorUtil() {
    }

    public static Surface toSurface(View view) {
        if (!(view instanceof SurfaceView)) return null;
        Surface surface = ((SurfaceView) view).getHolder().getSurface();
        return surface != null && surface.isValid() ? surface : null;
    }
}
