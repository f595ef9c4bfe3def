/*
 * Deferred call that opens a film group in FilmsActivity. When run, it passes openGroup the group,
 * false, the boxed request id, a FilmCategoryOnlyTask built from the group key and title, and a
 * ReactViewPendingCommands with action 10.
 */
package app.ui;

import com.albevo.wave_iptv.FilmsActivity;
import com.albevo.wave_iptv.entity.GroupEntity;

public final class GroupOpenRunnable implements Runnable {
    public final FilmsActivity activity;
    public final GroupEntity group;
    public final String groupKey;
    public final String groupTitle;
    /**
     * Captured when the runnable is built and passed on unchanged, so a later run still carries
     * the id of the request that created it.
     */
    public final long requestId;

    public GroupOpenRunnable(FilmsActivity filmsActivity, GroupEntity groupEntity, long requestId, String groupKey, String groupTitle) {
        this.activity = filmsActivity;
        this.group = groupEntity;
        this.requestId = requestId;
        this.groupKey = groupKey;
        this.groupTitle = groupTitle;
    }

    @Override
    public final void run() {
        FilmsActivity filmsActivity = this.activity;
        filmsActivity.openGroup(this.group, false, Long.valueOf(this.requestId), new FilmCategoryOnlyTask(filmsActivity, this.group, this.groupKey, this.groupTitle, 0), new ReactViewPendingCommands(filmsActivity, 10));
    }
}
