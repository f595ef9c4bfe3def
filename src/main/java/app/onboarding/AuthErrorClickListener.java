package app.onboarding;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** Buttons of the authentication error: kind 0 (Retry) goes back to the login with the password field focused, kind 1 (Cancel) closes it. */
public final class AuthErrorClickListener implements View.OnClickListener {
    private final AppIntroActivity activity;
    private final AlertDialog dialog;
    private final int kind;

    public AuthErrorClickListener(AppIntroActivity activity, AlertDialog dialog, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (kind == 0) {
            activity.showConnectionMenu();
            if (activity.connectionMenuFragment != null && activity.connectionMenuFragment.passwordInput != null) {
                activity.connectionMenuFragment.passwordInput.requestFocus();
            }
        }
    }
}
