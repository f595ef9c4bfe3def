// Parked part of app.ui.EditorActionHandler: the branches (and their imports) whose targets are not in the build yet,
// verbatim. Copy a branch back into the same when/switch of EditorActionHandler when its target compiles.
import com.albevo.wave_iptv.AddEditProfileActivity;
import com.albevo.wave_iptv.EditPlaylistActivity;

// in: public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            case 0:
                AddEditProfileActivity addEditProfileActivity = (AddEditProfileActivity) baseActivity;
                // Done (6), Go (2) and Next (5) clear focus from the name field; any other action
                // is ignored.
                if (i != 6 && i != 2 && i != 5) {
                    return false;
                }
                addEditProfileActivity.clearNameFocus();
                return false;

// in: public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            case 1:
                EditPlaylistActivity editPlaylistActivity = (EditPlaylistActivity) baseActivity;
                // The same three actions hand the edited view to handleEditorDone.
                if (i == 6 || i == 2 || i == 5) {
                    editPlaylistActivity.handleEditorDone(textView, true);
                    return false;
                }
                return false;
