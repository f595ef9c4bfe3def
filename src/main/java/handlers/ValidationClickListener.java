package handlers;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/** OK of the validation error: closes it; a QR error also arms the pairing listener again. */
public final class ValidationClickListener implements View.OnClickListener {
    private final AppIntroActivity activity;
    private final AlertDialog dialog;
    private final boolean fromQRCode;

    public ValidationClickListener(AppIntroActivity activity, AlertDialog dialog, boolean fromQRCode) {
        this.activity = activity;
        this.dialog = dialog;
        this.fromQRCode = fromQRCode;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (fromQRCode) {
            activity.resetQrListener();
        }
    }
}
