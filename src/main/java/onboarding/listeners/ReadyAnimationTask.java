/*
 * Pulses a button once. Mode 0 grows it to 1.1 times its size over 800 ms; when that ends, it runs
 * a new mode 1 task that shrinks the button back to normal size over another 800 ms, so one pulse
 * takes 1.6 s. Both steps first check that the fragment still has a view and is added, so no
 * animation starts after the fragment is gone. A single run makes one pulse, and nothing here
 * schedules another.
 */
package onboarding.listeners;

import android.widget.Button;

import com.albevo.wave_iptv.onboarding.slides.ReadySlideFragment;

/**
 * Runnable for the button pulsation animation.
 */
public final class ReadyAnimationTask implements Runnable {
    public final int mode;
    public final ReadySlideFragment fragment;
    public final Button button;

    public ReadyAnimationTask(ReadySlideFragment fragment, Button button, int mode) {
        this.mode = mode;
        this.fragment = fragment;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Scale up, then scale back down
                if (fragment.getView() != null && fragment.isAdded()) {
                    button.animate()
                            .scaleX(1.1f)
                            .scaleY(1.1f)
                            .setDuration(800)
                            .withEndAction(new ReadyAnimationTask(fragment, button, 1))
                            .start();
                }
                break;

            default:
                // Scale back down
                if (fragment.getView() != null && fragment.isAdded() && button != null) {
                    button.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(800)
                            .start();
                }
                break;
        }
    }
}
