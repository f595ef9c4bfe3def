/*
 * Gives focus to one of a dialog's two buttons and schedules follow-up checks. Kinds 0 to 2 pick
 * the visible button and hand the delayed retry to app.ui.FocusRequestRunnable, with a different
 * kind number per branch. Kind 3 focuses the primary button without checking visibility, then
 * posts this class again with kind 4 after 100 ms. Kind 4 and any other value act only when
 * neither button has focus, forcing it onto the primary button. DialogShowListener starts this
 * chain with kind 3.
 */
package app.iptv.util;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.albevo.wave_iptv.ui.activities.PremiumTrialPresentationActivity;

public class FocusRequestRunnable implements Runnable {

    public final Button primaryButton;
    public final Button secondaryButton;
    public final int kind;
    public FocusRequestRunnable(Button primaryButton, Button secondaryButton, int kind) {
        this.kind = kind;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }

    @Override
    public void run() {
        Button btnCancel    = secondaryButton;
        Button btnPremium   = primaryButton;
        switch(kind) {
            // Kinds 0 to 2 focus whichever button is visible, primary first, and post a second
            // focus request 100 ms later. Nothing happens if neither button is visible. Kind 0
            // acts only while IptvUtils.overlayShown is set.
            case 1 -> {
                if (btnPremium.getVisibility() == View.VISIBLE) {
                    btnPremium.requestFocus();
                    btnPremium.postDelayed(new app.ui.FocusRequestRunnable(btnPremium, 5), 100);
                } else if (btnCancel.getVisibility() == View.VISIBLE) {
                    btnCancel.requestFocus();
                    btnCancel.postDelayed(new app.ui.FocusRequestRunnable(btnCancel, 6), 100);
                }
            }
            case 2 -> {
                if (btnPremium.getVisibility() == View.VISIBLE) {
                    btnPremium.requestFocus();
                    btnPremium.postDelayed(new app.ui.FocusRequestRunnable(btnPremium, 1), 100);
                } else if (btnCancel.getVisibility() == View.VISIBLE) {
                    btnCancel.requestFocus();
                    btnCancel.postDelayed(new app.ui.FocusRequestRunnable(btnCancel, 2), 100);
                }
            }
            // Kind 3 does not look at visibility; the kind 4 repost 100 ms later pulls focus back
            // to the primary button if, by then, neither button has it.
            case 3 -> {
                btnPremium.requestFocus();
                btnPremium.postDelayed(new FocusRequestRunnable(btnPremium, btnCancel,4), 100);
            }
            // Checking hasFocus on both buttons means that if the user has already moved to the
            // secondary button, focus stays there. The default branch sits before case 0, but
            // arrow cases are matched by value, so kind 0 still reaches its own branch.
            default -> {
                if (!btnPremium.hasFocus() && !btnCancel.hasFocus()) {
                    btnPremium.requestFocus();
                    Log.d("TrialDialog", "Focus forcé sur btnStay");
                }
            }
            case 0 -> {
                if (IptvUtils.overlayShown) {
                    if (btnPremium.getVisibility() == View.VISIBLE) {
                        btnPremium.requestFocus();
                        btnPremium.postDelayed(new app.ui.FocusRequestRunnable(btnPremium, 3), 100);
                    } else if (btnCancel.getVisibility() == View.VISIBLE) {
                        btnCancel.requestFocus();
                        btnCancel.postDelayed(new app.ui.FocusRequestRunnable(btnCancel, 4), 100);
                    }
                }
            }
        }
    }

}
