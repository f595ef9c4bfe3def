package ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.albevo.wave_iptv.PlaylistSettingsFragment;
import com.albevo.wave_iptv.ProfileSelectionActivity;
import com.albevo.wave_iptv.UpdateService;

/**
 * Clicks of the playlist settings, by kind: 0 and 1 the auto-update time row and its text (time
 * picker), 2 "update now", 3 manage playlists, 4 manage users, 5 stop the running update; 21 a
 * playlist's name in the multi-playlist dialog toggles its checkbox.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final Object target;
    public final CheckBox checkBox;
    public final int kind;

    public ViewClickListener(PlaylistSettingsFragment fragment, int kind) {
        this.target = fragment;
        this.checkBox = null;
        this.kind = kind;
    }

    public ViewClickListener(PlaylistState state, CheckBox checkBox, int kind) {
        this.target = state;
        this.checkBox = checkBox;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind == 21) {
            checkBox.toggle();
            return;
        }
        PlaylistSettingsFragment fragment = (PlaylistSettingsFragment) target;
        Context context = fragment.getContext();
        if (context == null) return;
        switch (kind) {
            case 0:
            case 1:
                fragment.showTimePickerDialog();
                break;
            case 2:
                // A manual update of the active playlist with the stored content choices.
                UpdateService.checkForUpdates(context, true);
                break;
            case 3:
                fragment.openPlaylistManagement();
                break;
            case 4:
                fragment.startActivity(new Intent(context, ProfileSelectionActivity.class));
                break;
            default:
                context.startService(new Intent(context, UpdateService.class).setAction("com.albevo.wave_iptv.STOP_UPDATE"));
                break;
        }
    }
}
