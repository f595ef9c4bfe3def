package app.iptv;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

/**
 * Runnable chosen by kind. Kind 4: after the trial pager changed page, the Next/Start button takes
 * the focus, so the remote's OK moves on.
 */
public final class WatchdogRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public WatchdogRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) {
            PremiumTrialPresentationActivity activity = (PremiumTrialPresentationActivity) target;
            if (!activity.isFinishing() && !activity.nextButton.hasFocus()) {
                activity.nextButton.requestFocus();
            }
        }
    }
}
