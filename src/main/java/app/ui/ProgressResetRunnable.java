/*
 * Applies a progress value to a bar when run. The mode is fixed by which constructor built the
 * runnable.
 */
package app.ui;

import android.widget.ProgressBar;

/**
 * The one-argument constructor gives mode 0 (the bar ends full), the two-argument one mode 1 (the bar
 * shows the given value).
 */
public final class ProgressResetRunnable implements Runnable {
    public final int mode;
    public final ProgressBar progressBar;
    public final int value;

    public ProgressResetRunnable(ProgressBar progressBar) {
        this.mode = 0;
        this.progressBar = progressBar;
        this.value = 100;
    }

    public ProgressResetRunnable(ProgressBar progressBar, int i) {
        this.mode = 1;
        this.progressBar = progressBar;
        this.value = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProgressBar progressBar = this.progressBar;
        switch (this.mode) {
            case 0:
                // Mode 0 sets 0 before 100 because ProgressBar ignores a value equal to its
                // current one. Passing through 0 makes the bar redraw at full even if it already
                // showed 100.
                progressBar.setProgress(0);
                progressBar.setProgress(100);
                return;
            default:
                // Mode 1 clears indeterminate mode first, because an indeterminate bar does not
                // apply a progress value.
                progressBar.setIndeterminate(false);
                progressBar.setProgress(value);
                return;
        }
    }
}
