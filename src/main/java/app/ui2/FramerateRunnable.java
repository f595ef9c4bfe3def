/*
 * Posted to a handler, this runnable does one of two jobs chosen by kind, and target must match
 * it. Kind 0 hands the rate to a FrameRateEstimator's listener, which is posted only when that
 * listener is non-null. Any other kind reads a Display's current mode and logs a warning when its
 * refresh rate differs from the requested rate by 1 Hz or more.
 */
package app.ui2;

import android.util.Log;
import android.view.Display;

public final class FramerateRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final float rate;

    public FramerateRunnable(Object target, float rate, int kind) {
        this.kind = kind;
        this.target = target;
        this.rate = rate;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                FrameRateEstimator estimator = (FrameRateEstimator) target;
                estimator.listener.onFrameRate(rate);
                return;
            default:
                Display display = (Display) target;
                float targetFps = rate;
                try {
                    Display.Mode mode = display.getMode();
                    if (mode != null) {
                        float actualHz = mode.getRefreshRate();
                        // Example: a 50 fps request that leaves the display at 59.94 Hz is logged,
                        // while a result of 50.00 Hz is not.
                        if (Math.abs(actualHz - targetFps) >= 1.0f) {
                            Log.w("SurfaceFramerateCtrl", String.format("DisplayMode partially applied: %.2f Hz (expected %.2f fps)", actualHz, targetFps));
                        }
                    }
                } catch (Exception ignored) {
                }
        }
    }
}
