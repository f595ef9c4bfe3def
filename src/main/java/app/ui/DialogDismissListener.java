package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.ProfileSelectionActivity;

/**
 * Dialog end listener chosen by kind. Kind 0: the profile's playlist choice was cancelled, so no
 * profile stays chosen and the profile row takes the focus again.
 * (Other kinds belong to other screens and are added with them.)
 */
public final class DialogDismissListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    public final Object owner;
    public final int kind;

    public DialogDismissListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        onDismiss(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (kind == 0) {
            ProfileSelectionActivity activity = (ProfileSelectionActivity) owner;
            activity.viewModel.selectedProfile.setValue(null);
            activity.requestMainFocus();
        }
    }
}
