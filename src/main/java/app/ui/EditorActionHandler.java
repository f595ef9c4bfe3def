package app.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.BaseActivity;
import com.albevo.wave_iptv.EditPlaylistActivity;

/**
 * IME action handler for three screens. kind selects the activity cast, so a mismatched activity
 * throws. Every branch returns false, so the default handling of the action still runs.
 */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final BaseActivity activity;

    public EditorActionHandler(BaseActivity baseActivity, int i) {
        this.kind = i;
        this.activity = baseActivity;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        BaseActivity baseActivity = this.activity;
        switch (this.kind) {
            case 0:
                AddEditProfileActivity addEditProfileActivity = (AddEditProfileActivity) baseActivity;
                // Done (6), Go (2) and Next (5) clear focus from the name field; any other action
                // is ignored.
                if (i != 6 && i != 2 && i != 5) {
                    return false;
                }
                addEditProfileActivity.clearNameFocus();
                return false;
            case 1:
                EditPlaylistActivity editPlaylistActivity = (EditPlaylistActivity) baseActivity;
                // The same three actions hand the edited view to handleEditorDone.
                if (i == 6 || i == 2 || i == 5) {
                    editPlaylistActivity.handleEditorDone(textView, true);
                    return false;
                }
                return false;
        }
        return false;
    }
}
