package app.ui;

import android.view.View;

import com.albevo.wave_iptv.GlobalSearchActivity;

/**
 * Delayed action chosen by kind. Kind 4 (search screen, a second after a submitted query): the
 * first result takes the focus once results are shown.
 */
public final class DelayedRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public DelayedRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) {
            GlobalSearchActivity activity = (GlobalSearchActivity) target;
            if (!activity.isFinishing() && activity.resultsList.getVisibility() == View.VISIBLE && activity.resultsList.getChildCount() > 0) {
                activity.resultsList.getChildAt(0).requestFocus();
            }
        }
    }
}
