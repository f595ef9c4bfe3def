package ui;

import android.app.Dialog;
import android.view.View;

/** A dialog's own button. Kind 4 (exit dialog, Cancel): closes the dialog. */
public final class DialogActionListener implements View.OnClickListener {
    public final Dialog dialog;
    public final int kind;

    public DialogActionListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 4) {
            dialog.dismiss();
        }
    }
}
