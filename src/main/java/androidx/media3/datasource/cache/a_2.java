package androidx.media3.datasource.cache;

import java.util.Comparator;

import app.ui.PlaybackPosition;

/**
 * The app's list orders, chosen by kind, that its screens sort with under this name; not part of
 * Media3. Kind 23: saved film positions, newest first (the VOD player keeps the first 100).
 * The other kinds (12, 13, 14, 18, 21) belong to the screens that use them.
 */
public final class a_2 implements Comparator<Object> {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 23:
                return Long.compare(((PlaybackPosition) b).timestamp, ((PlaybackPosition) a).timestamp);
            default:
                throw new IllegalStateException("Unknown order " + kind);
        }
    }
}
