/*
 * Wraps another Runnable. Mode 0 runs it directly, and any other mode runs it but logs an
 * Exception as a warning instead of letting it propagate.
 */
package app.ui;

import android.util.Log;
import android.view.animation.DecelerateInterpolator;

import com.albevo.wave_iptv.FilmsActivity;

public final class SafeRunnable implements Runnable {
    public final int mode;
    public final Runnable task;

    public SafeRunnable(Runnable runnable, int i) {
        this.mode = i;
        this.task = runnable;
    }

    @Override
    public final void run() {
        Runnable runnable = this.task;
        switch (this.mode) {
            case 0:
                // In mode 0, an exception thrown by the task reaches whoever called run.
                runnable.run();
                return;
            default:
                DecelerateInterpolator decelerateInterpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                try {
                    runnable.run();
                    return;
                } catch (Exception e) {
                    Log.w("FilmsActivity", "runDatabaseTask: execution error", e);
                    return;
                }
        }
    }
}
