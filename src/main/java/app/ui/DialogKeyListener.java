package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/** Closes the dialog when BACK is released; other keys go on to the dialog's views. */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    public final Dialog dialog;
    public final int kind;

    public DialogKeyListener(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
        return true;
    }
}
