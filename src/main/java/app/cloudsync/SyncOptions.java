/*
 * Holds the user's five on/off choices of data kinds to share, fixed at construction, with a
 * toString that names each flag and its value.
 */
package app.cloudsync;

/**
 * What the user chose to send with a pairing code.
 */
public final class SyncOptions {
    public final boolean playlists;
    public final boolean favorites;
    public final boolean progress;
    public final boolean history;
    public final boolean preferences;

    public SyncOptions(boolean playlists, boolean favorites, boolean progress, boolean history, boolean preferences) {
        this.playlists = playlists;
        this.favorites = favorites;
        this.progress = progress;
        this.history = history;
        this.preferences = preferences;
    }

    @Override
    public String toString() {
        // Prints every flag by name, e.g. SyncOptions(playlists=true, favorites=false,
        // progress=false, history=false, preferences=true).
        return "SyncOptions(playlists=" + playlists + ", favorites=" + favorites + ", progress=" + progress
                + ", history=" + history + ", preferences=" + preferences + ")";
    }
}
