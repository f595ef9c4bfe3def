package app.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Swallows the horizontal D-pad keys on a view of a vertical list or form (kind 2 a channel row, kind 3
 * the onboarding's Xtream load button), so focus moves only up and down from it.
 */
public final class KeyConsumeListener implements View.OnKeyListener {
    public final int kind;

    public KeyConsumeListener(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
