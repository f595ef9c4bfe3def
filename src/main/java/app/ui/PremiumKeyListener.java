/*
 * Room shared statement whose SQL text is fixed by conntractKey: keys 0 to 8 touch chaines_tv, 9
 * to 11 epg, 12 to 17 episodes, 18 to 25 films, and 26, 27 and the default series. Room calls
 * createQuery when it compiles the statement and reuses the result. That reuse stays correct
 * because conntractKey is final, so each instance always yields the same text. A different query
 * needs a new instance, and values must be bound in the placeholder order of that key's SQL.
 */
package app.ui;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;


/**
 * createQuery() maps conntractKey to the SQL text. The caller binds the '?' placeholders in the order they
 * appear. Keys 0 to 27 are explicit. Any other key, negative included, returns the series DELETE
 * statement.
 */
public final class PremiumKeyListener extends SharedSQLiteStatement {
    /**
     * Indice de la requête SQL renvoyée par {@link #createQuery()}.
     */
    public final int conntractKey;

    /**
     * @param database La base de données.
     * @param conntractKey Indice de la requête SQL.
     */
    public PremiumKeyListener(RoomDatabase database, int conntractKey) {
        super(database);
        this.conntractKey = conntractKey;
    }
    @Override
    public String createQuery() {
        String contractKey;
        switch (conntractKey) {

    /**CHAINES**/
            case 0:{
                // Clears names to an empty string rather than NULL, scoped to one user, playlist
                // and group.
                contractKey = "UPDATE chaines_tv SET customName = '' WHERE userId = ? AND playlistId = ? AND groupId = ?";
            }
            break;

            case 1:{
                // Copies each row's originalOrder column into displayOrder, so no value is bound
                // for the order itself.
                contractKey = "UPDATE chaines_tv SET displayOrder = originalOrder WHERE userId = ? AND playlistId = ? AND groupId = ?";
            }
            break;

            case 2:{
                contractKey = "DELETE FROM chaines_tv WHERE userId = ? AND playlistId = ?";
            }
            break;

            case 3:{
                // Filters on groupe alone, so every row with that group name changes across all
                // users and playlists. Bind the order first, then the group name.
                contractKey = "UPDATE chaines_tv SET group_order = ? WHERE groupe = ?";
            }
            break;

            case 4:{
                // Renames a group: bind the new name first and the old one second.
                contractKey = "UPDATE chaines_tv SET groupe = ? WHERE groupe = ?";
            }
            break;

            case 5:{
                // Bind order is customName, userId, playlistId, then the channel id.
                contractKey = "UPDATE chaines_tv SET customName = ? WHERE userId = ? AND playlistId = ? AND id = ?";
            }
            break;

            case 6:{
                contractKey = "UPDATE chaines_tv SET isHidden = ? WHERE userId = ? AND playlistId = ? AND id = ?";
            }
            break;

            case 7:{
                contractKey = "UPDATE chaines_tv SET isHidden = ? WHERE userId = ? AND playlistId = ? AND groupId = ?";
            }
            break;
            case 8:{
                contractKey = "UPDATE chaines_tv SET displayOrder = ? WHERE userId = ? AND playlistId = ? AND id = ?";
            }
            break;

    /**EPG**/
            case 9:{
                // Here the cutoff itself is bound, unlike key 10, which derives it from a number
                // of days.
                contractKey = "DELETE FROM epg WHERE playlistId = ? AND start < ?";
            }
            break;

            case 10:{
                // The second value is a day count concatenated into a modifier: binding 7 makes
                // the cutoff datetime('now', '-7 days').
                contractKey = "DELETE FROM epg WHERE playlistId = ? AND start < datetime('now', '-' || ? || ' days')";
            }
            break;

            case 11:{
                contractKey = "DELETE FROM epg WHERE playlistId = ?";
            }
            break;

    /**EPISODES**/
            case 12:{
                contractKey = "DELETE FROM episodes WHERE serie_id = ?";
            }
            break;

            case 13:{
                contractKey = "UPDATE episodes SET episodeProgress = ? WHERE id = ?";
            }
            break;

            case 14:{
                contractKey = "UPDATE episodes SET episodeDuration = ? WHERE id = ?";
            }
            break;

            case 15:{
                contractKey = "UPDATE episodes SET isWatched = ? WHERE id = ?";
            }
            break;

            case 16:{
                // Narrower than key 17, limited to one series within the user and playlist.
                contractKey = "DELETE FROM episodes WHERE userId = ? AND playlistId = ? AND serie_id = ?";
            }
            break;

            case 17:{
                contractKey = "DELETE FROM episodes WHERE userId = ? AND playlistId = ?";
            }
            break;

    /**FILMS**/
            case 18:{
                contractKey = "UPDATE films SET groupe = ? WHERE groupe = ?";
            }
            break;

            case 19:{
                contractKey = "DELETE FROM films WHERE userId = ? AND playlistId = ?";
            }
            break;

            case 20:{
                contractKey = "UPDATE films SET film_progress = ? WHERE id = ?";
            }
            break;

            case 21:{
                contractKey = "UPDATE films SET film_duration = ? WHERE id = ?";
            }
            break;
            case 22:{
                contractKey = "UPDATE films SET is_watched = ? WHERE id = ?";
            }
            break;

            case 23:{
                contractKey = "UPDATE films SET group_order = ? WHERE groupe = ?";
            }
            break;

            case 24:{
                // Has no placeholders and no WHERE clause, so it resets is_watched on every film
                // row; key 25 limits the same change to one user and playlist.
                contractKey = "UPDATE films SET is_watched = 0";
            }
            break;

            case 25:{
                contractKey = "UPDATE films SET is_watched = 0 WHERE userId = ? AND playlistId = ?";
            }
            break;

            /**SERIES**/
            case 26:{
                // Bind order is the new isWatched value, then id, userId and playlistId.
                contractKey = "UPDATE series SET isWatched = ? WHERE id = ? AND userId = ? AND playlistId = ?";
            }
            break;

            case 27:{
                contractKey = "UPDATE series SET groupe = ? WHERE groupe = ?";
            }
            break;

            default:{
                contractKey = "DELETE FROM series WHERE userId = ? AND playlistId = ?";
            }
        }

        return contractKey;
    }
}
