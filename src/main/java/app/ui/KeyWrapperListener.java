package app.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * Key listener picked by kind. Kind 14: the live player's diagnostics report, whose D-pad up/down
 * scroll the report a step while it can scroll that way, then let focus move on.
 */
public final class KeyWrapperListener implements View.OnKeyListener {
    public final Object host;
    public final Object target;
    public final int kind;

    public KeyWrapperListener(Object host, Object target, int kind) {
        this.host = host;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        switch (kind) {
            case 14: {
                NestedScrollView scrollView = (NestedScrollView) target;
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                int direction;
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    direction = 1;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    direction = -1;
                } else {
                    return false;
                }
                if (!scrollView.canScrollVertically(direction)) {
                    return false;
                }
                scrollView.smoothScrollBy(0, direction * Math.max(1, scrollView.getHeight() / 4));
                return true;
            }
            default:
                return false;
        }
    }
}
