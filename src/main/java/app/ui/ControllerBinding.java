package app.ui;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

/**
 * Auto frame rate for the players: asks the display, through the video Surface, to switch to the
 * content's frame rate (Android 11+), and tells its listener what happened (setVolume: the rate
 * applied, setTitle: an error, setSubtitle: a warning).
 */
public final class ControllerBinding {
    public final Context context;
    public PlayerListener listener;
    public boolean autoFrameRateEnabled;
    /** False (the live player's "hint" mode): the display changes rate only where that is seamless. */
    public boolean frameRateSwitchingEnabled = true;

    public ControllerBinding(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public boolean isActive() {
        return autoFrameRateEnabled && isSupported();
    }

    public void refreshToggle(boolean enabled) {
        autoFrameRateEnabled = enabled;
        if (enabled && !isSupported() && listener != null) {
            listener.setSubtitle("frame rate switching needs Android 11");
        }
    }

    /**
     * fixedSource: the rate is the content's own (a video), not an app animation; onlyIfSeamless:
     * switch only when the display can do it without blanking.
     */
    public void setFrameRate(Surface surface, float fps, boolean fixedSource, boolean onlyIfSeamless) {
        if (surface == null || !surface.isValid() || !isSupported()) return;
        try {
            int compatibility = fixedSource ? Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE : Surface.FRAME_RATE_COMPATIBILITY_DEFAULT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                surface.setFrameRate(fps, compatibility, onlyIfSeamless || !frameRateSwitchingEnabled
                        ? Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS : Surface.CHANGE_FRAME_RATE_ALWAYS);
            } else {
                surface.setFrameRate(fps, compatibility);
            }
            if (listener != null && fps > 0) listener.setVolume(fps);
        } catch (Exception e) {
            Log.w("ControllerBinding", "setFrameRate failed", e);
            if (listener != null) listener.setTitle(String.valueOf(e.getMessage()));
        }
    }

    /** Gives the display back its own choice of rate. */
    public void restoreSurface(Surface surface) {
        setFrameRate(surface, 0f, false, false);
    }

    /** The live TV player's settings file: the auto framerate switch and its first-use warning. */
    public android.content.SharedPreferences getPrefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The live TV player's auto framerate switch: applied now and kept for the next start. */
    public void applyEnabled(boolean enabled) {
        refreshToggle(enabled);
        getPrefs().edit().putBoolean("auto_framerate_enabled", enabled).apply();
    }
}
