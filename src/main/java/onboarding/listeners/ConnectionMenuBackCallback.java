package onboarding.listeners;

import androidx.activity.OnBackPressedCallback;

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

/**
 * Back on the connection menu: the keyboard closes, then the onboarding handles back as for its other
 * slides (stop a running load, previous slide, or leave).
 */
public final class ConnectionMenuBackCallback extends OnBackPressedCallback {
    public final ConnectionMenuSlideFragment fragment;

    public ConnectionMenuBackCallback(ConnectionMenuSlideFragment fragment) {
        super(true);
        this.fragment = fragment;
    }

    @Override
    public void handleOnBackPressed() {
        ConnectionMenuSlideFragment.hideKeyboard(fragment.getView());
        if (fragment.onboardingActivity != null) {
            fragment.onboardingActivity.onBackPressed();
        }
    }
}
