/*
 * Each instance uses its mode to route one kind of view-model output into the add-playlist screen.
 * Modes 0 and 1 pass a String to the error of the name or server URL field. Mode 2 toasts a
 * non-empty message. Any other mode handles a PlaylistSaveResult. On success it toasts, returns
 * RESULT_OK with success, userId and playlistId extras and finishes the activity; on failure it
 * toasts the error text. In both cases it then resets importStatus.
 */
package app.ui;

import android.content.Intent;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import playlist.PlaylistSaveResult;

import com.myapp.wave.R;
import com.albevo.wave_iptv.AddPlaylistActivity;

public final class AddPlaylistObserver implements Observer {
    /**
     * Picks the branch of onChanged: 0 name error, 1 server URL error, 2 plain message, anything
     * else import result.
     */
    public final int mode;
    public final AddPlaylistActivity activity;

    public AddPlaylistObserver(AddPlaylistActivity addPlaylistActivity, int i) {
        this.mode = i;
        this.activity = addPlaylistActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        AddPlaylistActivity addPlaylistActivity = this.activity;
        switch (this.mode) {
            case 0:
                addPlaylistActivity.nameLayout.setError((String) obj);
                return;
            case 1:
                addPlaylistActivity.serverUrlLayout.setError((String) obj);
                return;
            case 2:
                // A null or empty message shows nothing.
                if (obj == null || ((String) obj).isEmpty()) {
                    return;
                }
                Toast.makeText(addPlaylistActivity, (String) obj, Toast.LENGTH_SHORT).show();
                return;
            default:
                PlaylistSaveResult backupRestoreResult = (PlaylistSaveResult) obj;
                if (backupRestoreResult != null) {
                    if (backupRestoreResult.success) {
                        Toast.makeText(addPlaylistActivity, addPlaylistActivity.getString(R.string.toast_playlist_ajoute), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("success", true);
                        intent.putExtra("userId", backupRestoreResult.userId);
                        intent.putExtra("playlistId", backupRestoreResult.playlistId);
                        // -1 is Activity.RESULT_OK, so the caller receives the extras set above.
                        addPlaylistActivity.setResult(-1, intent);
                        addPlaylistActivity.finish();
                    } else {
                        Toast.makeText(addPlaylistActivity, addPlaylistActivity.getString(R.string.toast_erreur_interne) + ": " + backupRestoreResult.error, Toast.LENGTH_LONG).show();
                    }
                    // Setting null notifies observers again, and the null check above ignores it,
                    // so each result is acted on once.
                    addPlaylistActivity.viewModel.importStatus.setValue(null);
                    return;
                }
                return;
        }
    }
}
