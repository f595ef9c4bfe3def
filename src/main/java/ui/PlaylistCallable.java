/*
 * Callable that fetches one playlist row by id through the search activity's database; the query
 * runs on whatever thread calls it.
 */
package ui;

import com.albevo.wave_iptv.GlobalSearchActivity;
import com.albevo.wave_iptv.entity.PlaylistEntity;

import java.util.concurrent.Callable;

/** Kind 0: loads the search's active playlist (its account opens series and channels). */
public final class PlaylistCallable implements Callable<PlaylistEntity> {
    public final GlobalSearchActivity activity;
    public final long playlistId;
    public final int kind;

    public PlaylistCallable(GlobalSearchActivity activity, long playlistId, int kind) {
        this.activity = activity;
        this.playlistId = playlistId;
        this.kind = kind;
    }

    @Override
    public PlaylistEntity call() {
        // The id was fixed at construction, so a later change of the activity's playlist does not
        // affect this call.
        return activity.database.getPlaylistDao().getPlaylistById(playlistId);
    }
}
