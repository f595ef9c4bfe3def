package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.PlaylistSettingsFragment;
import com.albevo.wave_iptv.UpdateService;

/**
 * Buttons of the playlist settings' update dialogs. Kind 0 (Retry after a failed update) starts
 * the update again; kind 1 (sign in, when the provider asks for it) opens the playlist management,
 * where the account is edited.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final PlaylistSettingsFragment fragment;
    public final int kind;

    public DialogClickListener(PlaylistSettingsFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            if (fragment.getContext() != null) UpdateService.checkForUpdates(fragment.getContext(), true);
        } else {
            fragment.openPlaylistManagement();
        }
    }
}
