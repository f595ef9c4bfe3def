package app.ui;

import app.iptv.util.ConfigHolder;

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

/**
 * Work posted to the UI thread. Kind 24: a pairing link arrived on the QR listener (a ConfigHolder
 * over the connection menu) and the onboarding imports it.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    public DeferredTask(int kind, Object target, Object first, Object second) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        ConnectionMenuSlideFragment menu = (ConnectionMenuSlideFragment) ((ConfigHolder) target).target;
        if (menu.onboardingActivity != null) {
            menu.onboardingActivity.handleQrCodeData((String) first, (String) second);
        }
    }
}
