package ui;

import androidx.lifecycle.Observer;

import app.data.SessionManager2;

import com.albevo.wave_iptv.PlaylistSettingsFragment;

/**
 * Kind 0: the playlist settings follow the active playlist (SessionManager2.sessionExpired); the
 * per-playlist auto-update choices are read again, the active one being on by default.
 */
public final class ContentObserver implements Observer<Object> {
    public final PlaylistSettingsFragment fragment;
    public final SessionManager2 session;
    public final int kind;

    public ContentObserver(PlaylistSettingsFragment fragment, SessionManager2 session, int kind) {
        this.fragment = fragment;
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object playlist) {
        if (playlist != null && fragment.isAdded()) {
            fragment.loadMultiPlaylistSettings();
        }
    }
}
