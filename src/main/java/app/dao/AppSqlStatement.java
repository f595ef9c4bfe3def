/*
 * Supplies the SQL text for a family of Room shared statements, one per integer id fixed at
 * construction. Room's SharedSQLiteStatement calls createQuery when it compiles the statement, and
 * callers then bind the ? placeholders left to right; for the groups updates that is the value,
 * then the id. Every query is an UPDATE or DELETE, so none returns rows.
 */
package app.dao;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;


public final class AppSqlStatement extends SharedSQLiteStatement {
    /**
     * Chooses the SQL in createQuery. Ids 0 to 28 each have their own case, and any other value,
     * negative ones included, gets the serie_progress update.
     */
    public final int statementId;

    public AppSqlStatement(RoomDatabase database, int statementId) {
        super(database);
        this.statementId = statementId;
    }

    @Override
    public final String createQuery() {
        switch (statementId) {
            case 0:
                return "UPDATE groups SET isVisible = ? WHERE id = ?";
            case 1:
                return "UPDATE groups SET customName = ? WHERE id = ?";
            case 2:
                return "UPDATE groups SET accentColor = ? WHERE id = ?";
            case 3:
                return "UPDATE groups SET isCustom = ? WHERE id = ?";
            case 4:
                return "DELETE FROM groups WHERE playlistId = ?";
            case 5:
                return "DELETE FROM group_locks WHERE userId = ? AND playlistId = ? AND groupId = ?";
            case 6:
                return "DELETE FROM group_visibility WHERE userId = ? AND groupId = ?";
            case 7:
                return "DELETE FROM group_visibility WHERE userId = ?";
            case 8:
                return "DELETE FROM movie_favorites WHERE userId = ? AND playlistId = ? AND movieId = ?";
            case 9:
                return "DELETE FROM movie_favorites WHERE userId = ? AND playlistId = ?";
            case 10:
                // Binds pinCode, isActive and userId in that order. SQLite itself resets the
                // failure counter and stamps lastUpdated, so the caller binds no time.
                return "UPDATE parental_codes SET pinCode = ?, isActive = ?, failedAttempts = 0, lastUpdated = CURRENT_TIMESTAMP WHERE userId = ?";
            case 11:
                return "UPDATE parental_codes SET isActive = ?, lastUpdated = CURRENT_TIMESTAMP WHERE userId = ?";
            case 12:
                // The increment happens inside SQLite, so the current count need not be read
                // first; a userId with no row changes nothing.
                return "UPDATE parental_codes SET failedAttempts = failedAttempts + 1 WHERE userId = ?";
            case 13:
                return "UPDATE parental_codes SET failedAttempts = 0 WHERE userId = ?";
            case 14:
                // Binds userOwnerId, then the playlistId to keep. Every other playlist of that
                // owner is set inactive, and the kept one is left as it was.
                return "UPDATE playlists SET isActive = 0 WHERE userOwnerId = ? AND playlistId != ?";
            case 15:
                return "UPDATE playlists SET isActive = 1 WHERE playlistId = ?";
            case 16:
                return "DELETE FROM playlists WHERE playlistId = ?";
            case 17:
                return "DELETE FROM playlists WHERE userOwnerId = ?";
            case 18:
                return "UPDATE playlists SET lastUpdateDate = ? WHERE playlistId = ?";
            case 19:
                return "DELETE FROM playlist_sync_mapping WHERE playlistId = ?";
            case 20:
                // Has no WHERE clause, so it empties the whole table for every playlist.
                return "DELETE FROM playlist_sync_mapping";
            case 21:
                return "UPDATE reminders SET isActive = 0 WHERE id = ?";
            case 22:
                return "DELETE FROM reminders WHERE id = ?";
            case 23:
                return "DELETE FROM reminders WHERE id = ? AND userId = ?";
            case 24:
                return "DELETE FROM reminders WHERE userId = ?";
            case 25:
                // Binds a cutoff compared with scheduledAt; only reminders that are already
                // inactive and scheduled strictly before it are removed.
                return "DELETE FROM reminders WHERE isActive = 0 AND scheduledAt < ?";
            case 26:
                return "UPDATE reminders SET isActive = ? WHERE id = ? AND userId = ?";
            case 27:
                return "DELETE FROM serie_favorites WHERE userId = ? AND playlistId = ? AND serieId = ?";
            case 28:
                return "DELETE FROM serie_favorites WHERE userId = ? AND playlistId = ?";
            default:
                return "UPDATE serie_progress SET lastSeasonWatched = ?, lastEpisodeWatched = ?, lastWatchedDate = CURRENT_TIMESTAMP WHERE userId = ? AND playlistId = ? AND serieId = ?";
        }
    }
}
