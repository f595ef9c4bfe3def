package app.iptv.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Whether the screen is being shared: another display (a cast, a mirror or a recording's virtual
 * display) is attached as a presentation display. The live player then hands its session over
 * as a snapshot when the user leaves.
 */
public final class ScreenShareDetector {
    private ScreenShareDetector() {
    }

    public static boolean isScreenSharing(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (displayManager == null) {
            return false;
        }
        for (Display display : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                return true;
            }
        }
        return false;
    }
}
