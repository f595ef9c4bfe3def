package app.ui;

import android.view.View;

import com.albevo.wave_iptv.AddEditProfileActivity;

/**
 * Focus listener chosen by kind. Kind 0: the profile editor's name field, whose keyboard closes
 * when it loses the focus. Kind 14: an avatar choice grows a little while focused.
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
        switch (kind) {
            case 0:
                if (!hasFocus) {
                    ((AddEditProfileActivity) owner).hideKeyboard(view, false);
                }
                return;
            case 14:
                float scale = hasFocus ? 1.1f : 1.0f;
                view.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
                return;
            default:
                return;
        }
    }
}
