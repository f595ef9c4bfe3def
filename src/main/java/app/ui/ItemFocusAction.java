package app.ui;

import android.view.View;

/**
 * Focus change chosen by kind. Kind 14: an avatar of the avatar grid grows a little while focused.
 * (Other kinds belong to other screens and are added with them.)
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
        if (kind == 14) {
            float scale = hasFocus ? 1.1f : 1f;
            view.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
        }
    }
}
