package ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.albevo.wave_iptv.GlobalSearchActivity;

/**
 * Layout listener chosen by kind. Kind 1 (search screen): keeps keyboardVisible in step with the
 * soft keyboard (shown when it takes more than 15 % of the screen height).
 */
public final class ContentParseTask implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object owner;
    public final int kind;

    public ContentParseTask(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onGlobalLayout() {
        if (kind != 1) {
            return;
        }
        GlobalSearchActivity activity = (GlobalSearchActivity) owner;
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        activity.keyboardVisible = root.getHeight() - visible.bottom > root.getHeight() * 0.15f;
    }
}
