/*
 * Orders playlist items so the item whose id equals activePlaylistId comes before all the others;
 * the rest are ordered by name, ignoring case.
 */
package app.ui;

import java.util.Comparator;

import viewmodel.PlaylistItem;

/** Playlist management order: the active playlist first, then the others by name. */
public final class PlaylistComparator implements Comparator<PlaylistItem> {
    public final long activePlaylistId;

    public PlaylistComparator(long activePlaylistId) {
        this.activePlaylistId = activePlaylistId;
    }

    @Override
    public int compare(PlaylistItem a, PlaylistItem b) {
        boolean aActive = a.playlist.getPlaylistId() == activePlaylistId;
        boolean bActive = b.playlist.getPlaylistId() == activePlaylistId;
        if (aActive != bActive) {
            return aActive ? -1 : 1;
        }
        // A null name counts as the empty string, so nameless playlists sort before named ones
        // instead of throwing.
        String nameA = a.playlist.name == null ? "" : a.playlist.name;
        String nameB = b.playlist.name == null ? "" : b.playlist.name;
        return nameA.compareToIgnoreCase(nameB);
    }
}
