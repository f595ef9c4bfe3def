/*
 * Runs deferred tasks for the subscription screen, chosen by kind. Kind 0 focuses and selects the
 * code input and brings up the keyboard. Kind 1 dismisses the input. Any other kind shows a
 * developer-mode dialog explaining that the billing service is unavailable. The status-message
 * observer posts this last kind to the UI thread when the developer-mode text appears in a
 * message.
 */
package app.customgroups;

import androidx.appcompat.app.AlertDialog;

import android.view.inputmethod.InputMethodManager;

import com.myapp.wave.R;
import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

import app.iptv.util.DialogButtonClickListener;

public final class SubscriptionTaskRunnable implements Runnable {
    public final int kind;
    public final SubscriptionActivity activity;

    public SubscriptionTaskRunnable(SubscriptionActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        SubscriptionActivity activity = this.activity;
        switch (kind) {
            case 0: {
                activity.fireCodeInput.requestFocus();
                activity.fireCodeInput.setCursorVisible(true);
                activity.fireCodeInput.selectAll();
                // If showSoftInput returns false, toggleSoftInput is used as a second attempt.
                // isInputActive is set either way, even when no manager is returned.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
                if (imm != null && !imm.showSoftInput(activity.fireCodeInput, 0)) {
                    imm.toggleSoftInput(0, 0);
                }
                activity.isInputActive = true;
                return;
            }
            case 1: {
                activity.dismissFireInput();
                return;
            }
            default: {
                try {
                    // The resource text is joined directly to the built-in list of suggestions,
                    // with no separator added between them.
                    String message = activity.getString(R.string.dialog_le_service_google_play_billing_nest_pas_disponible) + "Solutions :\n• Tester sur un appareil réel avec Google Play Store\n• Utiliser un émulateur avec Google Play (pas Google APIs)\n• Le système de paiement fonctionnera sur les appareils de production";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.dialog_mode_developpement))
                            .setMessage(message)
                            .setPositiveButton("Compris", new DialogButtonClickListener(4))
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    return;
                } catch (Exception ignore) {
                    return;
                }
            }
        }
    }
}
