package app.ui;

import java.util.concurrent.ConcurrentHashMap;

/** Film and series counts per group, read by the group drawer (FilmsGroupsAdapter). */
public final class FilterConfig {
    private static final ConcurrentHashMap<Long, Integer> VOD_COUNTS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Long, Integer> SERIE_COUNTS = new ConcurrentHashMap<>();

    private FilterConfig() {
    }

    /** -1 while the group's films are not counted. */
    public static int getVodCount(long groupId) {
        Integer n = VOD_COUNTS.get(groupId);
        return n == null ? -1 : n;
    }

    public static int getSerieCount(long groupId) {
        Integer n = SERIE_COUNTS.get(groupId);
        return n == null ? -1 : n;
    }

    public static void setVodCount(long groupId, int count) {
        VOD_COUNTS.put(groupId, count);
    }

    public static void setSerieCount(long groupId, int count) {
        SERIE_COUNTS.put(groupId, count);
    }

    /** Counts are read again after a setting or an import changed the content. */
    public static void invalidate() {
        VOD_COUNTS.clear();
        SERIE_COUNTS.clear();
    }

    public static void onContentUpdated() {
        invalidate();
    }
}
