package androidx.media3.datasource.cache;

import java.util.Comparator;

import app.ui.PlaybackPosition;

/**
 * The app's list orders, chosen by kind, that its screens sort with under this name; not part of
 * Media3. Kind 23: saved film positions, newest first (the VOD player keeps the first 100).
 * Kind 18: a season's episodes by number, 21 the reverse. The other kinds (12, 13, 14) belong to the screens that use them.
 */
public final class a_2 implements Comparator<Object> {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 18:
                // A season's episodes by episode number (series details).
                return Integer.compare(((com.albevo.wave_iptv.EpisodeEntity) a).episodeNum, ((com.albevo.wave_iptv.EpisodeEntity) b).episodeNum);
            case 21:
                // Last episode first (the VOD player takes the previous season's last episode).
                return Integer.compare(((com.albevo.wave_iptv.EpisodeEntity) b).episodeNum, ((com.albevo.wave_iptv.EpisodeEntity) a).episodeNum);
            case 23:
                return Long.compare(((PlaybackPosition) b).timestamp, ((PlaybackPosition) a).timestamp);
            default:
                throw new IllegalStateException("Unknown order " + kind);
        }
    }
}
