package ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.albevo.wave_iptv.ui.activities.SubscriptionActivity;

/**
 * Layout listener chosen by kind. Kind 8 (subscription screen): when the soft keyboard went away
 * while the code input was active, the input is no longer active, so BACK leaves the screen again.
 */
public final class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object owner;
    public final int kind;

    public GlobalLayoutHandler(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        if (kind != 8) {
            return;
        }
        SubscriptionActivity activity = (SubscriptionActivity) owner;
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // A keyboard takes more than 15 % of the screen height.
        boolean keyboardShown = root.getHeight() - visible.bottom > root.getHeight() * 0.15f;
        if (!keyboardShown && activity.isInputActive && activity.fireCodeInput != null && !activity.fireCodeInput.hasFocus()) {
            activity.hideFireInput();
        }
    }
}
