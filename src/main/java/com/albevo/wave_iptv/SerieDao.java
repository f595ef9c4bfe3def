/*
 * Room-style data-access contract for series rows. It covers lookup by id, name, category,
 * playlist and group, paged and searched lists, counts, inserts, updates and deletes. Two default
 * methods build on the abstract ones: updateInBatches splits a list into chunks of at most 900 and
 * passes each chunk to updateAllForPlaylist, and findByStringId parses a text id before calling
 * findById.
 */
package com.albevo.wave_iptv;

import java.util.ArrayList;
import java.util.List;

public interface SerieDao {
    SerieEntity findById(int seriesId);

    ArrayList findByPlaylistRange(long playlistId, long limit, long offset);

    ArrayList findBySearch(String query, long playlistId, int limit, long offset);

    void deleteByName(String seriesName);

    ArrayList findAllSorted(long playlistId, long group);

    int countByPlaylist(long playlistId, long group, long unused);

    ArrayList findPageByTitle(String query, long playlistId, int limit, long offset);

    ArrayList findByCategoryRange(int limit, long playlistId, long offset);

    ArrayList findRecent(long playlistId, long limit);

    void insertSerie(SerieEntity serie);

    ArrayList findByCategory(String category);

    void updateSerie(SerieEntity serie);

    void deleteSerie(SerieEntity serie);

    int countByPlaylistKey(long playlistId, long group);

    void insertAll(List series);

    ArrayList findByIdsIn(long playlistId, long group, ArrayList ids);

    int countFiltered(long playlistId, long group);

    void updateAllForPlaylist(List seriesEntities, long playlistId, long group);

    ArrayList findPage(long playlistId, long group, long limit, int offset, int page);

    ArrayList findFavorites(long playlistId, long group);

    ArrayList findByTitleFilter(String query, long playlistId, int limit, long offset);

    ArrayList findByPlaylist(long playlistId, long group);

    int getCount();

    boolean existsByName(String name);

    int countUnwatched(long playlistId, long group);

    /**
     * Returns the number of elements handed to updateAllForPlaylist, not a count reported by the
     * database. Example: 2000 series go out as 900, 900 and 200, and the method returns 2000. An
     * empty list returns 0 without any call. Each batch is a subList view of the input, so the
     * list must not be structurally changed while this runs.
     */
    default int updateInBatches(long playlistId, long group, ArrayList series) {
        boolean empty = series.isEmpty();
        int start = 0;
        if (empty) {
            return 0;
        }
        int updated = 0;
        int end;
        // Mise à jour par lots de 900 éléments au plus
        for (; start < series.size(); start = end) {
            end = start + 900;
            // Math.min keeps the last batch within bounds when the size is not a multiple of 900.
            List batch = series.subList(start, Math.min(end, series.size()));
            updateAllForPlaylist(batch, playlistId, group);
            updated += batch.size();
        }
        return updated;
    }

    ArrayList findAllByPlaylist(long playlistId, long group);

    int countWithin(long playlistId, long group);

    /**
     * "12" calls findById(12). Non-numeric text, an int overflow and null all throw
     * NumberFormatException inside parseInt, and the method returns null for each.
     */
    default SerieEntity findByStringId(String s) {
        try {
            return findById(Integer.parseInt(s));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    ArrayList findByTitlePage(String query, long playlistId, int limit, long offset);

    SerieEntity findOneInRange(int pos, long playlistId, long globalPos);

    ArrayList findByPlaylistAndGroup(long playlistId, long group);

    ArrayList<SerieEntity> findSeries(String pattern, long userId, int limit, long playlistId);

    ArrayList<SerieEntity> findSeriesByTitle(String pattern, long userId, int limit, long playlistId);

    ArrayList<SerieEntity> findSeriesByDescription(String pattern, long userId, int limit, long playlistId);

    // Films browser (FilmsActivity): one page of a group's series and the group's count.
    ArrayList<SerieEntity> getSeriesByGroupPage(long userId, long playlistId, long groupId, int limit, int offset);

    int countSeriesByGroup(long userId, long playlistId, long groupId);

    // Content update: the series ids a playlist holds, and removal of those the provider dropped.
    ArrayList<Integer> getRemoteIds(long userId, long playlistId);

    void deleteByRemoteIds(long userId, long playlistId, List<Integer> ids);

    // M3U refresh: each series' key (its id as text) with the date it was added.
    ArrayList<app.ui.SerieSnapshot> getUserStates(long userId, long playlistId);
}
