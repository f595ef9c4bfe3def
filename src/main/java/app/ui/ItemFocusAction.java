package app.ui;

import android.view.View;

import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

/**
 * Focus change chosen by kind. Kind 18: the subscription screen's code input losing the focus puts
 * the keyboard away.
 */
public final class ItemFocusAction implements View.OnFocusChangeListener {
    public final Object owner;
    public final int kind;

    public ItemFocusAction(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (kind == 18 && !hasFocus) {
            ((SubscriptionActivity) owner).hideFireInput();
        }
    }
}
