/*
 * Drives the connection menu from focus. When a method card's view gains focus, the matching
 * method is logged for analytics and selected in the fragment, and all three method cards are
 * restyled so only that card is marked active. Mode 0 is QR, mode 1 is Xtream ID and any other
 * value is URL. Losing focus does nothing, and each new focus gain logs again.
 */
package onboarding.listeners;

import android.view.View;

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

public final class ConnectionMenuFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final ConnectionMenuSlideFragment fragment;

    public ConnectionMenuFocusListener(ConnectionMenuSlideFragment fragment, int i) {
        mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (mode) {
            case 0: {
                ConnectionMenuSlideFragment menu = this.fragment;
                if (hasFocus) {
                    menu.onboardingAnalytics.logConnectionMethodSelected("qr");
                    menu.selectQrMethod();
                    // The second flag is false for every card in every branch; only the first flag
                    // differs, and it is true for the focused card alone.
                    menu.styleMethodCard(menu.qrMethodCard, true, false);
                    menu.styleMethodCard(menu.idMethodCard, false, false);
                    menu.styleMethodCard(menu.urlMethodCard, false, false);
                }

                return;
            }

            case 1: {
                ConnectionMenuSlideFragment menu = this.fragment;
                if (hasFocus) {
                    menu.onboardingAnalytics.logConnectionMethodSelected("xtream");
                    menu.selectIdMethod();
                    menu.styleMethodCard(menu.qrMethodCard, false, false);
                    menu.styleMethodCard(menu.idMethodCard, true, false);
                    menu.styleMethodCard(menu.urlMethodCard, false, false);
                }

                return;
            }

            default: {
                ConnectionMenuSlideFragment menu = this.fragment;
                if (hasFocus) {
                    menu.onboardingAnalytics.logConnectionMethodSelected("url");
                    menu.selectUrlMethod();
                    menu.styleMethodCard(menu.qrMethodCard, false, false);
                    menu.styleMethodCard(menu.idMethodCard, false, false);
                    menu.styleMethodCard(menu.urlMethodCard, true, false);
                }
            }
        }
    }
}
