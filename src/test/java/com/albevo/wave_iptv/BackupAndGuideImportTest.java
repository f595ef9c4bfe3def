/*
 * Covers backup/restore and the staged guide tables against AppDatabase, wrapping every database
 * and file call in the off and offRun helpers from DbTestSupport. The backup test saves a playlist
 * and a preference, backs up, changes both, then expects a non-backup zip to be refused and the
 * real backup to bring both back. The guide test fills the shown table, stages new programmes, and
 * checks that only promotion moves them across and that a reset empties staging.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import app.iptv.util.IptvUtils;

/** The backup the app writes comes back whole on restore; a staged guide replaces the shown one only when promoted. */
@RunWith(RobolectricTestRunner.class)
public class BackupAndGuideImportTest extends DbTestSupport {

    /**
     * Creates a fresh owner user for every playlist and returns the id insertPlaylist gives back,
     * which the tests later look the playlist up by.
     */
    private long addPlaylist(AppDatabase db, String name) {
        UserEntity user = new UserEntity();
        user.name = "Me";
        long userId = db.getUserDao().insertUser(user);
        PlaylistEntity playlist = new PlaylistEntity();
        playlist.userOwnerId = userId;
        playlist.name = name;
        playlist.type = "M3U";
        return db.getPlaylistDao().insertPlaylist(playlist);
    }

    @Test
    public void aBackupRestoresPlaylistsAndSettingsAndOtherFilesAreRefused() throws Exception {
        Context context = context();
        AppDatabase db = AppDatabase.getInstance(context);
        long kept = off(() -> addPlaylist(db, "Kept"));
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putString("startup_screen", "films").commit();
        File backup = off(() -> IptvUtils.createBackup(context));

        // Both the row and the preference change after the backup, so finding the old values
        // afterwards can only come from the restore.
        offRun(() -> db.getPlaylistDao().deletePlaylist(kept));
        context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit().putString("startup_screen", "last").commit();

        // A file named like a zip but holding plain text; restoreBackup must return false for it
        // before the real backup is tried.
        File notABackup = new File(context.getCacheDir(), "notes.zip");
        try (FileOutputStream out = new FileOutputStream(notABackup)) {
            out.write("hello".getBytes());
        }
        assertFalse(off(() -> IptvUtils.restoreBackup(context, Uri.fromFile(notABackup))));
        assertTrue(off(() -> IptvUtils.restoreBackup(context, Uri.fromFile(backup))));

        AppDatabase reopened = AppDatabase.getInstance(context);
        PlaylistEntity restored = off(() -> reopened.getPlaylistDao().getPlaylistById(kept));
        assertNotNull(restored);
        assertEquals("Kept", restored.name);
        assertEquals("films", context.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).getString("startup_screen", null));
    }

    private static EPGEntity programme(long playlistId, String title, String start, String stop) {
        EPGEntity p = new EPGEntity();
        p.playlistId = playlistId;
        p.channel = "wave.news";
        p.title = title;
        p.start = start;
        p.stop = stop;
        return p;
    }

    /**
     * Renders rows as title/durationMinutes pairs in start order, space separated, so an empty
     * result is an empty string; table is pasted into the SQL and is only ever one of the two
     * guide table names, while playlistId is a bound argument.
     */
    private String titles(AppDatabase db, String table, long playlistId) throws Exception {
        return off(() -> {
            StringBuilder out = new StringBuilder();
            try (Cursor c = db.getOpenHelper().getReadableDatabase().query(
                    "SELECT title, durationMinutes FROM " + table + " WHERE playlistId = ? ORDER BY start", new Object[] {playlistId})) {
                while (c.moveToNext()) {
                    out.append(c.getString(0)).append('/').append(c.getInt(1)).append(' ');
                }
            }
            return out.toString().trim();
        });
    }

    @Test
    public void aStagedGuideReplacesTheShownOneOnlyWhenPromoted() throws Exception {
        AppDatabase db = AppDatabase.getInstance(context());
        long playlistId = off(() -> addPlaylist(db, "Guide"));
        assertFalse(off(() -> IptvUtils.hasLiveEpgRows(db, playlistId)));
        // With false as the third argument the row lands in the shown epg table; it runs one hour,
        // read back later as 60.
        offRun(() -> IptvUtils.insertEpgPrograms(db, Collections.singletonList(
                programme(playlistId, "Old news", "20261216080000 +0000", "20261216090000 +0000")), false, true));
        assertTrue(off(() -> IptvUtils.hasLiveEpgRows(db, playlistId)));

        // Staging is recreated first, so the inserts below, made with true as the third argument,
        // go into an empty staging table.
        offRun(() -> IptvUtils.recreateEpgStagingTable(db));
        offRun(() -> IptvUtils.insertEpgPrograms(db, java.util.Arrays.asList(
                programme(playlistId, "Morning", "20261216060000 +0000", "20261216063000 +0000"),
                programme(playlistId, "Noon", "20261216120000 +0000", "20261216130000 +0000")), true, true));
        // Staged rows stay hidden until promoted: the shown table still holds only the old
        // programme.
        assertEquals("Old news/60", titles(db, "epg", playlistId));

        // Promotion replaces this playlist's shown programmes with the staged ones and leaves none
        // of its rows in staging.
        offRun(() -> IptvUtils.promoteStagingEpg(db, playlistId, null));
        // Morning spans half an hour and Noon one hour, hence 30 and 60, listed by start.
        assertEquals("Morning/30 Noon/60", titles(db, "epg", playlistId));
        assertEquals("", titles(db, "epg_staging", playlistId));

        offRun(() -> IptvUtils.insertEpgPrograms(db, Collections.singletonList(
                programme(playlistId, "Stopped", "20261216140000 +0000", "20261216150000 +0000")), true, true));
        // The reset discards a staged row that was never promoted.
        offRun(() -> IptvUtils.resetEpgStaging(db));
        assertEquals("", titles(db, "epg_staging", playlistId));
    }
}
