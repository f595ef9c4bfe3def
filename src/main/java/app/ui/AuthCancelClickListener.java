package app.ui;

import android.app.Dialog;
import android.view.View;

/** A dialog's Cancel button: closes the dialog it was given. */
public final class AuthCancelClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public AuthCancelClickListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
