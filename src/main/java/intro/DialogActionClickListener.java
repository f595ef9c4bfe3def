/*
 * Handles both buttons of the stop-loading dialog: each closes it, and only kind 3 also re-arms
 * the pairing listener, clears the importing flag and goes back to the connection menu.
 */
package intro;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** Buttons of the stop-loading confirmation: kind 2 keeps loading, kind 3 stops the import. */
public final class DialogActionClickListener implements View.OnClickListener {
    private final AppIntroActivity activity;
    private final AlertDialog dialog;
    private final int kind;

    public DialogActionClickListener(AppIntroActivity activity, AlertDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        // Every kind other than 3 only closes the dialog, so loading goes on.
        if (kind == 3) {
            activity.resetQrListener();
            activity.isImporting = false;
            activity.showConnectionMenu();
        }
    }
}
