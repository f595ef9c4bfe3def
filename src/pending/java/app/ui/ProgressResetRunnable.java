package app.ui;

import android.widget.ProgressBar;

import com.albevo.wave_iptv.EpgFragment;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/**
 * The one-argument constructor gives mode 0, the two-argument one gives mode 1.
 */
public final class ProgressResetRunnable implements Runnable {
    public final int mode;
    public final ProgressBar progressBar;

    public ProgressResetRunnable(ProgressBar progressBar) {
        this.mode = 0;
        this.progressBar = progressBar;
    }

    // The second argument only selects this constructor; the mode is always 1.
    public ProgressResetRunnable(ProgressBar progressBar, int i) {
        this.mode = 1;
        this.progressBar = progressBar;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProgressBar progressBar = this.progressBar;
        switch (this.mode) {
            case 0:
                int i = EpgFragment.GRID_SPAN;
                // The bar ends at 100 whatever its previous value was.
                progressBar.setProgress(0);
                progressBar.setProgress(100);
                return;
            default:
                String[] strArr = AppIntroActivity.REQUIRED_PERMISSIONS;
                progressBar.isIndeterminate();
                return;
        }
    }
}
