package app.iptv.util;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/**
 * Remote keys on a two-button dialog's view. Kind 1 (trial exit confirmation): left and right move
 * between the two buttons, BACK closes the dialog (the user stays).
 */
public final class DialogKeyListener implements View.OnKeyListener {
    public final Dialog dialog;
    public final Button first;
    public final Button second;
    public final int kind;

    public DialogKeyListener(Dialog dialog, Button first, Button second, int kind) {
        this.dialog = dialog;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dialog.dismiss();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                (first.hasFocus() ? second : first).requestFocus();
                return true;
            default:
                return false;
        }
    }
}
