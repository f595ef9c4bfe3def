/*
 * Checks SearchOptimizer against the database seeded by FilmsTestSupport, with one channel and one
 * EPG programme added by the first test. Each query goes through the private search helper. The
 * helper waits on the optimizer's future and then for the listener's delivery. Each delivery is
 * stored as its result count, hasMore and isNewSearch, so the last assertions can tell a cached
 * answer from a paged one. The second test checks that ObjectHolder's search history trims
 * keywords, holds each only once and still has them after a fresh instance.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.iptv.util.ObjectHolder;
import app.iptv.util.SearchOptimizer;
import app.listener.SearchListener;
import app.ui.SearchResult;

import androidx.lifecycle.MutableLiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Global search over the seeded playlist: films, series, channels and programmes by filter, paging, the result cache. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest extends FilmsTestSupport {
    /**
     * One entry per delivery from the listener, in arrival order: {results.size(), hasMore,
     * isNewSearch}. Index 1 is the second search made, the films' page 1.
     */
    private final List<Object[]> delivered = new ArrayList<>();

    /**
     * Blocks up to 10 seconds on the returned future and returns its list. The listener's delivery
     * is awaited as well, so that the next call's count starts after this one's.
     */
    private List<SearchResult> search(SearchOptimizer optimizer, String query, String filter, int page) throws Exception {
        int before = delivered.size();
        List<SearchResult> results = optimizer.search(1, user, playlist, query, filter, page, 0, "title").get(10, TimeUnit.SECONDS);
        // Fails through waitFor if the listener is not called after this search. An onSearchError
        // call throws an AssertionError instead.
        waitFor(() -> delivered.size() > before);
        return results;
    }

    @Test
    public void typedTitleListsEachKindUnderItsFilterAndPages() throws Exception {
        // Inserted before the optimizer is built, so every search in this test sees the channel
        // and the programme.
        offRun(() -> {
            ChaineTVEntity channel = new ChaineTVEntity();
            channel.id = 101;
            channel.userId = user;
            channel.playlistId = playlist;
            channel.nom = "Sport Arena HD";
            channel.urlStream = "http://127.0.0.1/live/u/p/101.ts";
            db.getChaineTVDao().insertAll(List.of(channel));
            EPGEntity programme = new EPGEntity();
            programme.playlistId = playlist;
            programme.channel = "arena.tv";
            // Accented title; the query below types it without accents.
            programme.title = "Evening Téléjournal";
            programme.start = "20261216200000 +0000";
            programme.stop = "20261216210000 +0000";
            db.getEpgDao().insertAll(List.of(programme));
        });
        SearchOptimizer optimizer = new SearchOptimizer(db);
        // Set before the first search so no delivery is missed. An error callback fails the test
        // at once.
        optimizer.listener = new SearchListener() {
            @Override public void onResults(long requestId, ArrayList results, boolean hasMore, boolean isNewSearch) {
                delivered.add(new Object[]{results.size(), hasMore, isNewSearch});
            }
            @Override public void onSearchError(long requestId, Exception error) {
                throw new AssertionError(error);
            }
        };

        // Films: 45 titles, pages of 20 with no repeats, the last page short.
        Set<String> ids = new HashSet<>();
        // Only the sizes of pages 0 and 2 are asserted; page 1 counts only through the id set.
        int[] sizes = new int[3];
        for (int page = 0; page < 3; page++) {
            List<SearchResult> films = search(optimizer, "film", "movies", page);
            sizes[page] = films.size();
            for (SearchResult r : films) {
                assertEquals("film", r.type);
                ids.add(r.id);
            }
        }
        // Worked split: 45 films in pages of 20 give 20, 20 and 5. A set of 45 distinct ids across
        // the three pages means no film came back twice.
        assertEquals(20, sizes[0]);
        assertEquals(5, sizes[2]);
        assertEquals(45, ids.size());
        // A capitalised query gives the same first hit, so case does not change the match, and
        // page 0 starts with Film 01.
        assertEquals("Film 01", search(optimizer, "Film", "movies", 0).get(0).title);

        List<SearchResult> series = search(optimizer, "seri", "series", 0);
        assertEquals(1, series.size());
        assertEquals("serie", series.get(0).type);
        assertEquals("The Series", series.get(0).title);
        // With a single matching series, page 1 has nothing left.
        assertTrue(search(optimizer, "seri", "series", 1).isEmpty());

        List<SearchResult> channels = search(optimizer, "arena", "channels", 0);
        assertEquals("Sport Arena HD", channels.get(0).title);
        assertEquals("channel", channels.get(0).type);

        // Accents typed or not find the programme.
        List<SearchResult> programmes = search(optimizer, "telejournal", "programs", 0);
        assertEquals("Evening Téléjournal", programmes.get(0).title);
        assertEquals("program", programmes.get(0).type);

        // "All" mixes the kinds; its second page does not repeat the series.
        List<SearchResult> all = search(optimizer, "series", "all", 0);
        assertEquals("The Series", all.get(0).title);
        assertTrue(search(optimizer, "series", "all", 1).isEmpty());

        // A repeated search is answered from the cache as a new first page, even once the rows are gone.
        offRun(() -> db.getFilmDao().deleteByPlaylist(user, playlist));
        // Counted here so that exactly one new delivery can be required from the repeated search.
        int before = delivered.size();
        assertEquals(20, search(optimizer, "film", "movies", 0).size());
        assertEquals(before + 1, delivered.size());
        Object[] last = delivered.get(delivered.size() - 1);
        // The cached answer is delivered as 20 results with hasMore true and isNewSearch true,
        // although the film rows are deleted.
        assertEquals(20, last[0]);
        assertTrue((Boolean) last[1]);
        assertTrue((Boolean) last[2]);
        // By contrast, the earlier films page 1 (second delivery) was not a new search.
        assertFalse((Boolean) delivered.get(1)[2]);
    }

    @Test
    public void keywordIsKeptInTheHistory() {
        // Cleared so getInstance builds a fresh holder from the context, with no state from other
        // tests.
        ObjectHolder.instance = null;
        ObjectHolder history = ObjectHolder.getInstance(context());
        // Surrounding spaces are trimmed, so the later "arena" is a duplicate and the history
        // keeps two keywords.
        history.addSearchKeyword("  arena ");
        history.addSearchKeyword("film");
        history.addSearchKeyword("arena");
        assertEquals(List.of("arena", "film"), ((MutableLiveData<List<String>>) history.secondary).getValue());
        // Cleared again so the next holder must reload the history instead of reusing this one's
        // LiveData.
        ObjectHolder.instance = null;
        // Compared as a set, so only the reloaded contents matter, not their order.
        assertEquals(Set.of("arena", "film"), new HashSet<>((List<String>) ((MutableLiveData<?>) ObjectHolder.getInstance(context()).secondary).getValue()));
    }
}
