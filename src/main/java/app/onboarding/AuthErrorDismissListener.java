package app.onboarding;

import android.content.DialogInterface;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** The authentication error closed: the failed import is cleared and the screen takes input again. */
public final class AuthErrorDismissListener implements DialogInterface.OnDismissListener {
    private final AppIntroActivity activity;

    public AuthErrorDismissListener(AppIntroActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.resetQrListener();
        activity.onDialogDismissed();
    }
}
