/*
 * Handles the confirm button of the rename dialog. It trims the typed name; an empty result shows
 * an error on the field and leaves the dialog open. Any other name starts a PlaylistRenameTask on
 * a background thread, with the playlist, the dialog and the three flags passed through unchanged.
 */
package callbacks;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;
import com.myapp.wave.R;

import app.onboarding.PlaylistRenameTask;

/** Confirms the playlist's name: an empty name is refused, else the rename runs in the background. */
public final class RenameConfirmListener implements View.OnClickListener {
    private final AppIntroActivity activity;
    private final EditText nameInput;
    private final PlaylistEntity playlist;
    private final AlertDialog dialog;
    private final boolean isUpdate;
    private final boolean isAdditionalPlaylist;
    private final boolean isAdditional;

    public RenameConfirmListener(AppIntroActivity activity, EditText nameInput, PlaylistEntity playlist, AlertDialog dialog,
                                 boolean isUpdate, boolean isAdditionalPlaylist, boolean isAdditional) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.playlist = playlist;
        this.dialog = dialog;
        this.isUpdate = isUpdate;
        this.isAdditionalPlaylist = isAdditionalPlaylist;
        this.isAdditional = isAdditional;
    }

    @Override
    public void onClick(View v) {
        // A null text is read as "", and trimming turns a name of only spaces into "" as well.
        // Both cases are refused below.
        String name = nameInput.getText() != null ? nameInput.getText().toString().trim() : "";
        if (name.isEmpty()) {
            nameInput.setError(activity.getString(R.string.error_nom_vide));
            // Nothing dismisses the dialog here, so the user can correct the name in place.
            return;
        }
        // The dialog goes to the task together with the name, so this listener does nothing more
        // after starting it.
        activity.runOnBackground(new PlaylistRenameTask(activity, playlist, name, dialog, isUpdate, isAdditionalPlaylist, isAdditional));
    }
}
