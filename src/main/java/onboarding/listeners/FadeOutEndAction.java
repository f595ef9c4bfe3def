package onboarding.listeners;

import android.view.View;

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

/**
 * End steps of the connection menu's panel switches, picked by kind: 0 and 1 end the fade-out of the
 * URL or QR panel and show the Xtream form, 2 is the 15-minute QR pairing timeout, 3 shows the Xtream
 * form, 4 shows the URL form.
 */
public final class FadeOutEndAction implements Runnable {
    public final ConnectionMenuSlideFragment fragment;
    public final int kind;

    public FadeOutEndAction(ConnectionMenuSlideFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        ConnectionMenuSlideFragment menu = fragment;
        switch (kind) {
            case 0:
                menu.urlInputView.setVisibility(View.GONE);
                menu.urlInputView.setAlpha(1f);
                menu.showXtreamInputView();
                return;
            case 1:
                menu.qrCodeView.setVisibility(View.GONE);
                menu.qrCodeView.setAlpha(1f);
                menu.showXtreamInputView();
                return;
            case 2:
                // The pairing key stays valid on screen; only the listener stops, as on the loading screen.
                menu.pendingTimeout = null;
                menu.stopListening();
                return;
            case 3:
                menu.showXtreamInputView();
                return;
            default:
                menu.urlInputView.setVisibility(View.VISIBLE);
                menu.urlInputView.setAlpha(0f);
                menu.urlInputView.animate().alpha(1f).setDuration(300).start();
        }
    }
}
