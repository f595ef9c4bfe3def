/*
 * Writes one import step into the loading modal's text and progress bar. It touches views, so it
 * has to run on the UI thread.
 */
package callbacks;

import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.myapp.wave.R;

/** Shows an import step in the loading modal: its message, and the bar at progress (a percentage, or current of progress). */
public final class LoadingModalUpdater implements Runnable {
    private final AppIntroActivity activity;
    private final String message;
    private final FrameLayout modal;
    private final int current;
    private final int progress;
    private final boolean isPercentage;

    public LoadingModalUpdater(AppIntroActivity activity, String message, FrameLayout modal, int current, int progress, boolean isPercentage, int kind) {
        this.activity = activity;
        this.message = message;
        this.modal = modal;
        this.current = current;
        this.progress = progress;
        this.isPercentage = isPercentage;
    }

    @Override
    public void run() {
        // The views are looked up in the modal on each run. A missing view, or a null message,
        // leaves that part unchanged.
        TextView text = modal.findViewById(R.id.loadingMessage);
        if (text != null && message != null) {
            text.setText(message);
        }
        ProgressBar bar = modal.findViewById(R.id.progressBar);
        if (bar != null) {
            // The bar is forced to be determinate on a 0 to 100 scale before any value is set.
            bar.setIndeterminate(false);
            bar.setMax(100);
            // With isPercentage false, current 30 and progress 120 give 3000/120 = 25. A current
            // above progress is capped at 100, and a progress of 0 gives 0 without dividing.
            bar.setProgress(isPercentage ? progress : progress > 0 ? Math.min(100, current * 100 / progress) : 0);
        }
    }
}
