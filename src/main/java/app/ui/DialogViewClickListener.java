package app.ui;

import android.app.Dialog;
import android.view.View;

/** Click on a dialog's own button. Kind 12 (trial exit confirmation, Stay): closes the dialog. */
public final class DialogViewClickListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public DialogViewClickListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 12) {
            dialog.dismiss();
        }
    }
}
