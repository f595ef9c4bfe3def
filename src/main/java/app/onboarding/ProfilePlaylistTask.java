/*
 * Calls scheduleNavigation with the flags and the playlist's own id, the same step as
 * DialogDismissTask mode 1 but with no dialog to dismiss. The playlist must be non-null because
 * its id is read.
 */
package app.onboarding;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.onboarding.AppIntroActivity;

/**
 * Continues on the activity with the playlist and its id.
 */
public final class ProfilePlaylistTask implements Runnable {
    private final AppIntroActivity activity;
    private final boolean isEdit, isDefault, isActive;
    private final PlaylistEntity playlist;

    public ProfilePlaylistTask(AppIntroActivity activity, boolean isEdit, boolean isDefault,
                               PlaylistEntity playlist, boolean isActive) {
        this.activity = activity;
        this.isEdit = isEdit;
        this.isDefault = isDefault;
        this.playlist = playlist;
        this.isActive = isActive;
    }

    @Override
    public void run() {
        activity.scheduleNavigation(isEdit, isDefault, playlist, playlist.getPlaylistId(), isActive);
    }
}
