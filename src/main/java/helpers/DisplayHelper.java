package helpers;

import android.app.Activity;
import android.view.WindowManager;

/** Display state a player window needs before playback starts: the screen stays on while it plays. */
public final class DisplayHelper {
    private DisplayHelper() {
    }

    public static void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
