/*
 * Checks that DbSaveTask, run inside a database transaction, rewrites a series row that already
 * exists for the same series id, user and playlist instead of removing it. A user and a playlist
 * are inserted first so the series has owners to point at. The same row is then saved once per
 * mode value and read back after each run.
 */
package app.update;

import static org.junit.Assert.assertEquals;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.DbTestSupport;
import com.albevo.wave_iptv.SerieEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;

/** A content update saves its batches: a changed series is updated in place, never deleted. */
@RunWith(RobolectricTestRunner.class)
public class DbSaveTaskTest extends DbTestSupport {

    /**
     * Every series built here has series id 7, so for a given user and playlist each call names
     * the same stored row; only the title differs.
     */
    private static SerieEntity serie(long userId, long playlistId, String title) {
        SerieEntity s = new SerieEntity();
        s.seriesId = 7;
        s.userId = userId;
        s.playlistId = playlistId;
        s.title = title;
        return s;
    }

    @Test
    public void aChangedSeriesIsUpdatedNotDeleted() throws Exception {
        AppDatabase db = AppDatabase.getInstance(context());
        UserEntity user = new UserEntity();
        user.name = "Me";
        long userId = off(() -> db.getUserDao().insertUser(user));
        PlaylistEntity playlist = new PlaylistEntity();
        playlist.userOwnerId = userId;
        playlist.name = "P";
        playlist.type = "xtream";
        long playlistId = off(() -> db.getPlaylistDao().insertPlaylist(playlist));
        offRun(() -> db.getSerieDao().insertAll(Collections.singletonList(serie(userId, playlistId, "Old name"))));

        // Both mode values run against one row in turn, and each title carries its mode, so the
        // second assertion can only pass if the second run wrote over the first run's title.
        for (int mode : new int[] {2, 5}) {
            ArrayList<SerieEntity> changed = new ArrayList<>(Collections.singletonList(serie(userId, playlistId, "New name " + mode)));
            // Only the changed-series list holds an entry; the other two lists passed are empty,
            // so this run's work is the series batch alone.
            offRun(() -> db.runInTransaction(new DbSaveTask(new ArrayList<>(), db, changed, new ArrayList<>(), db.getContentHashDao(), mode)));
            // The row is looked up by id 7, user and playlist, so a delete followed by nothing
            // would not give back the new title.
            SerieEntity stored = off(() -> db.getSerieDao().findOneInRange(7, userId, playlistId));
            assertEquals("New name " + mode, stored.title);
        }
    }
}
