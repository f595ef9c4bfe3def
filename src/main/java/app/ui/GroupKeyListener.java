package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.albevo.wave_iptv.GlobalSearchActivity;

/**
 * Key listener chosen by kind. Kind 5 (search screen's SearchView): OK opens the keyboard on its
 * input field (extra).
 */
public final class GroupKeyListener implements View.OnKeyListener {
    public final Object owner;
    public final Object extra;
    public final int kind;

    public GroupKeyListener(Object owner, Object extra, int kind) {
        this.owner = owner;
        this.extra = extra;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (kind == 5 && event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            ((GlobalSearchActivity) owner).showKeyboard();
            return true;
        }
        return false;
    }
}
