package playback;

import android.content.DialogInterface;
import android.widget.CompoundButton;

/** Gives focus to the dialog's main switch once the dialog shows (kind 1: auto-framerate). */
public final class SwitchShowListener implements DialogInterface.OnShowListener {
    public final CompoundButton view;
    public final int kind;

    public SwitchShowListener(CompoundButton view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (view != null) {
            view.requestFocus();
        }
    }
}
