package app.ui;

import android.view.KeyEvent;
import android.view.View;

/** Key listener chosen by kind. Kind 8: Right on a films drawer row moves to the content grid. */
public final class ParseTargets implements View.OnKeyListener {
    public final Object owner;
    public final int kind;

    public ParseTargets(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (kind == 8 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && event.getAction() == KeyEvent.ACTION_DOWN) {
            FilmsGroupsAdapter adapter = (FilmsGroupsAdapter) owner;
            return adapter.activity.contentGrid.requestFocus();
        }
        return false;
    }
}
