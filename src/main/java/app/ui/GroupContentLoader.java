/*
 * Loads the first page of a group on a background thread and passes it to the films screen on the
 * UI thread, tagged with the request id it was started with. Custom groups are read through the
 * activity's customGroupPage. Other groups go to the series or film DAO, depending on the group
 * type.
 */
package app.ui;

import com.albevo.wave_iptv.FilmsActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/** Reads the first page of a VOD or series group (GroupLoadTask) and hands it to the films screen. */
public final class GroupContentLoader implements Runnable {
    public final FilmsActivity activity;
    public final long playlistId;
    public final ExecutorService executor;
    public final String groupName;
    public final String groupType;
    public final long groupId;
    public final long requestId;
    public final long categoryId;
    public final String groupKey;
    public final int kind;

    public GroupContentLoader(FilmsActivity activity, long playlistId, ExecutorService executor, String groupName, String groupType,
                              long groupId, long requestId, long categoryId, String groupKey, int kind) {
        this.activity = activity;
        this.playlistId = playlistId;
        this.executor = executor;
        this.groupName = groupName;
        this.groupType = groupType;
        this.groupId = groupId;
        this.requestId = requestId;
        this.categoryId = categoryId;
        this.groupKey = groupKey;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Flags the activity as having background work under way before the database reads begin.
        activity.asyncWorkStarted = true;
        boolean custom = activity.customGroupIds.contains(categoryId);
        // The offset is 0 and the page holds at most PAGE_SIZE rows. The type test ignores case,
        // so "serie" also selects the series DAO, and any other type reads films.
        ArrayList<?> page = custom
                ? activity.customGroupPage(categoryId, "SERIE".equalsIgnoreCase(groupType), 0)
                : "SERIE".equalsIgnoreCase(groupType)
                ? activity.database.getSerieDao().getSeriesByGroupPage(activity.userId, playlistId, categoryId, FilmsActivity.PAGE_SIZE, 0)
                : activity.database.getFilmDao().getFilmsByGroupPage(activity.userId, playlistId, categoryId, FilmsActivity.PAGE_SIZE, 0);
        // Only custom groups compute this; a custom group with more entries than one page has more
        // to load. For regular groups it stays false.
        boolean more = custom && FilmsActivity.PAGE_SIZE < activity.database.getCustomGroupEntryDao().countEntriesInGroup(categoryId);
        activity.runOnUiThread(() -> {
            activity.onPageLoaded(requestId, page);
            // hasMoreData is set only while this request is still the latest, so a late reply for
            // an earlier group cannot mark the current one as having more. It is never cleared
            // here.
            if (more && requestId == activity.latestRequestTimestamp.get()) activity.hasMoreData = true;
        });
    }
}
