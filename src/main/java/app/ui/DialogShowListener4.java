package app.ui;

import android.content.DialogInterface;
import android.view.View;

/** When an onboarding dialog shows, its main button takes the focus (kind 6 with the activity, kind 7 the button alone), so a remote reaches it at once. */
public final class DialogShowListener4 implements DialogInterface.OnShowListener {
    private final View button;

    public DialogShowListener4(Object activity, View button, int kind) {
        this.button = button;
    }

    public DialogShowListener4(View button, int kind) {
        this.button = button;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
    }
}
