package app.ui;

import com.albevo.wave_iptv.entity.PlaylistEntity;

/**
 * Gives a playlist picked in the loading screen's selection dialog its default name and saves it,
 * on the manager's executor. The three flags are those of the load that continues with it.
 */
public final class PlaylistCreateTask implements Runnable {
    public final PlaylistManager manager;
    public final PlaylistEntity playlist;
    public final String name;
    public final boolean skipIntro;
    public final boolean setDefault;
    public final boolean autoSync;

    public PlaylistCreateTask(PlaylistManager manager, PlaylistEntity playlist, String name, boolean skipIntro, boolean setDefault, boolean autoSync) {
        this.manager = manager;
        this.playlist = playlist;
        this.name = name;
        this.skipIntro = skipIntro;
        this.setDefault = setDefault;
        this.autoSync = autoSync;
    }

    @Override
    public void run() {
        playlist.setName(name);
        manager.database.getPlaylistDao().updatePlaylist(playlist);
    }
}
