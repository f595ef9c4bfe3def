/*
 * Holds an edit-playlist activity together with an integer mode; neither can change after
 * construction.
 */
package app.ui;

import com.albevo.wave_iptv.EditPlaylistActivity;

public final class PlaylistEditHolder {
    public final int mode;
    public final EditPlaylistActivity activity;

    public PlaylistEditHolder(EditPlaylistActivity editPlaylistActivity, int mode) {
        this.mode = mode;
        this.activity = editPlaylistActivity;
    }
}
