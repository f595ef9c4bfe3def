package ui;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

import app.customgroups.SubscriptionTaskRunnable;

/**
 * Key listener chosen by kind. Kind 21 (subscription code input): OK on the remote opens the
 * keyboard on the input while it is not active yet.
 */
public final class KeyEventHandler implements View.OnKeyListener {
    public final Object owner;
    public final int kind;

    public KeyEventHandler(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (kind != 21 || event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
            return false;
        }
        SubscriptionActivity activity = (SubscriptionActivity) owner;
        if (activity.isInputActive) {
            return false;
        }
        view.post(new SubscriptionTaskRunnable(activity, 0));
        return true;
    }
}
