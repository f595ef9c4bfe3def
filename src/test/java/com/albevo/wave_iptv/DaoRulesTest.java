/*
 * Exercises the DAOs against the real singleton database from AppDatabase.getInstance, so it runs
 * the same queries the app does. setUp seeds one user, a playlist owned by it and one LIVE group
 * in that playlist; the channel and playlist helpers stamp those ids onto every row they build.
 * Every DAO call goes through off or offRun, which run it on the base class's single worker thread
 * and wait for it. After each test the base class closes the instance and deletes the database
 * file, so no test sees rows left by another.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.ChannelRow2;

import com.albevo.wave_iptv.dao.ChaineFavoriteDao;
import com.albevo.wave_iptv.dao.ContentHashDao;
import com.albevo.wave_iptv.dao.GroupDao;
import com.albevo.wave_iptv.dao.PlaylistDao;
import com.albevo.wave_iptv.entity.ChaineFavoriteEntity;
import com.albevo.wave_iptv.entity.ContentHashEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.albevo.wave_iptv.entity.UserEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The DAO rules the jobs rest on, through AppDatabase.getInstance: channel order and visibility,
 * favourites, the active playlist, groups, and the hashes that let a re-import skip unchanged items.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest extends DbTestSupport {
    /**
     * The shared instance; the base class closes it and clears the static field after each test,
     * so setUp gets a fresh one every time.
     */
    private AppDatabase db;
    /**
     * Row ids from the inserts in setUp. The helpers below read them, so they are valid only once
     * setUp has run.
     */
    private long user;
    private long playlist;
    private long group;

    @Before
    public void setUp() throws Exception {
        db = AppDatabase.getInstance(context());
        // The user goes in first: the playlist's userOwnerId and the group both need its id, and
        // the group also needs the playlist's id.
        user = off(() -> {
            UserEntity u = new UserEntity();
            u.name = "Alice";
            u.createdAt = new Date();
            return db.getUserDao().insertUser(u);
        });
        playlist = off(() -> db.getPlaylistDao().insertPlaylist(playlist("Home")));
        // The test of findOrCreateGroup calls it again with these exact arguments and expects this
        // same id back.
        group = off(() -> db.getGroupDao().findOrCreateGroup(playlist, "10", "News", "LIVE", user).id);
    }

    private PlaylistEntity playlist(String name) {
        PlaylistEntity p = new PlaylistEntity();
        p.userOwnerId = user;
        p.name = name;
        p.type = "M3U_URL";
        p.addedDate = new Date();
        return p;
    }

    /**
     * displayOrder is the user's order and may be null; originalOrder is the provider's. The tests
     * expect visible lists to follow displayOrder and a reset to fall back to originalOrder.
     */
    private ChaineTVEntity channel(int id, String name, Integer displayOrder, int originalOrder) {
        ChaineTVEntity c = new ChaineTVEntity();
        c.id = id;
        c.userId = user;
        c.playlistId = playlist;
        c.groupId = group;
        c.nom = name;
        c.displayOrder = displayOrder;
        c.originalOrder = originalOrder;
        return c;
    }

    private static List<String> names(List<ChaineTVEntity> channels) {
        List<String> names = new ArrayList<>();
        for (ChaineTVEntity c : channels) names.add(c.nom);
        return names;
    }

    @Test
    public void channelsFollowTheUsersOrderAndHiddenOnesLeaveTheVisibleLists() throws Exception {
        ChaineTVDao dao = db.getChaineTVDao();
        // Display orders 2, 0, 1 against original orders 0, 1, 2, so the two orderings disagree.
        // Sorted by displayOrder the list reads Beta (0), Gamma (1), Alpha (2).
        offRun(() -> dao.insertAll(Arrays.asList(channel(1, "Alpha", 2, 0), channel(2, "Beta", 0, 1), channel(3, "Gamma", 1, 2))));

        assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), names(off(() -> dao.getVisibleGroupChannelsOrdered(user, playlist, group))));

        // Hides Gamma alone. The group lists, the visible count and the name search must all leave
        // it out, while the ordering summaries keep a row marked invisible.
        offRun(() -> dao.setChannelHidden(user, 3, playlist, true));
        assertEquals(Arrays.asList("Beta", "Alpha"), names(off(() -> dao.getVisibleGroupChannelsOrdered(user, playlist, group))));
        assertEquals(2, (int) off(() -> dao.countVisibleInPlaylist(user, playlist)));
        // Each summary row's index is the channel id, and only channel 3 may be flagged not
        // visible.
        for (ChannelRow2 row : off(() -> dao.getOrderingSummaries(user, playlist))) {
            assertEquals("visible flag of channel " + row.index, row.index != 3, row.visible);
        }
        // The LIKE pattern matches all three names; hidden Gamma drops out. The expected order,
        // Alpha then Beta, is not the Beta-first display order. Offset 0 asks for the first page.
        assertEquals(Arrays.asList("Alpha", "Beta"), names(off(() -> dao.searchVisibleByNameWithOffset("%a%", user, 0, playlist))));

        // Between them the reset and the group unhide bring back the original order 0, 1, 2 and
        // make Gamma visible again.
        offRun(() -> dao.resetDisplayOrder(user, playlist, group));
        offRun(() -> dao.setGroupHidden(user, playlist, group, false));
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), names(off(() -> dao.getVisibleGroupChannelsOrdered(user, playlist, group))));
    }

    @Test
    public void customNamesAreShownAndResetToTheProvidersName() throws Exception {
        ChaineTVDao dao = db.getChaineTVDao();
        offRun(() -> dao.insert(channel(1, "Alpha", 0, 0)));

        // The custom name overrides nom in getDisplayName; resetting by group clears it, so
        // getDisplayName returns the provider's nom again.
        offRun(() -> dao.updateCustomName("My news", user, 1, playlist));
        assertEquals("My news", off(() -> dao.findByIdForUser(1, user, playlist)).getDisplayName());

        offRun(() -> dao.resetCustomNames(user, playlist, group));
        assertEquals("Alpha", off(() -> dao.findByIdForUser(1, user, playlist)).getDisplayName());
    }

    @Test
    public void favouriteChannelsKeepTheirOrderAndDropHiddenChannels() throws Exception {
        ChaineTVDao channels = db.getChaineTVDao();
        ChaineFavoriteDao favourites = db.getChaineFavoriteDao();
        offRun(() -> channels.insertAll(Arrays.asList(channel(1, "Alpha", 0, 0), channel(2, "Beta", 1, 1), channel(3, "Gamma", 2, 2))));
        // Each favourite is added one second later than the one before (1 s, 2 s, 3 s), which sets
        // the newest-first order of the favourites without a position.
        for (int id : new int[] {1, 2, 3}) {
            ChaineFavoriteEntity f = new ChaineFavoriteEntity();
            f.userId = user;
            f.playlistId = playlist;
            f.chaineId = id;
            f.addedDate = new Date(id * 1000L);
            offRun(() -> favourites.saveFavoriteChannel(f));
        }
        // Only Gamma is given a position (0). Alpha and Beta keep none and are expected after it,
        // newest first: Beta (2 s), then Alpha (1 s).
        offRun(() -> favourites.updateFavoriteOrder(3, 0, user, playlist));

        assertTrue(off(() -> favourites.isFavoriteChannel(2, user, playlist)));
        // Ordered favourites first, then the others newest first.
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(off(() -> favourites.getVisibleFavoriteChannels(user, playlist))));

        // Hiding Beta takes it out of the visible favourites, but countFavoriteChannels still
        // returns 3, so the count includes hidden channels.
        offRun(() -> channels.setChannelHidden(user, 2, playlist, true));
        assertEquals(Arrays.asList("Gamma", "Alpha"), names(off(() -> favourites.getVisibleFavoriteChannels(user, playlist))));
        assertEquals(3, (int) off(() -> favourites.countFavoriteChannels(user, playlist)));

        offRun(() -> favourites.removeFavoriteChannel(1, user, playlist));
        assertFalse(off(() -> favourites.isFavoriteChannel(1, user, playlist)));
    }

    @Test
    public void onlyOnePlaylistOfTheUserIsActiveAndDeletingRemovesIt() throws Exception {
        PlaylistDao dao = db.getPlaylistDao();
        long second = off(() -> dao.insertPlaylist(playlist("Travel")));

        // Making the second playlist active must clear the flag on the first; findPlaylist returns
        // the active playlist of the user.
        offRun(() -> dao.setActivePlaylist(user, playlist));
        assertEquals(playlist, (long) off(() -> dao.findPlaylist(user).playlistId));
        offRun(() -> dao.setActivePlaylist(user, second));
        assertEquals(second, (long) off(() -> dao.findPlaylist(user).playlistId));
        assertFalse(off(() -> dao.getPlaylistById(playlist).isActive));

        // countPlaylists runs twice in a row and must give 2 both times, so calling it leaves the
        // rows in place.
        assertEquals(2, (int) off(() -> dao.countPlaylistsByUser(user)));
        assertEquals("counting deletes nothing", 2, (int) off(dao::countPlaylists));

        offRun(() -> dao.deletePlaylist(second));
        assertNull(off(() -> dao.getPlaylistById(second)));
        assertEquals(1, (int) off(dao::countPlaylists));
    }

    @Test
    public void findOrCreateGroupReusesTheGroupAndDeleteByNameRemovesIt() throws Exception {
        GroupDao dao = db.getGroupDao();
        // Same playlist, external id, name and type return the group created in setUp instead of a
        // second row.
        GroupEntity again = off(() -> dao.findOrCreateGroup(playlist, "10", "News", "LIVE", user));
        assertEquals(group, again.id);
        // Only the type differs (VOD instead of LIVE), and a new group is expected, so type is
        // part of what makes a group the same.
        GroupEntity films = off(() -> dao.findOrCreateGroup(playlist, "10", "News", "VOD", user));
        assertTrue(films.id != group);
        assertEquals(2, (int) off(() -> dao.findByPlaylist(playlist).size()));

        // Deleting by the original name removes both "News" groups, whatever their type.
        offRun(() -> dao.deleteByOriginalName(playlist, "News"));
        assertTrue(off(() -> dao.findByPlaylist(playlist)).isEmpty());
    }

    @Test
    public void hashesAreReplacedAndStaleOnesDeleted() throws Exception {
        ContentHashDao dao = db.getContentHashDao();
        // Three hashes: films 1 and 2 and channel 1. The film and the channel share item id 1, so
        // each hash belongs to its content type as well as its id.
        offRun(() -> dao.insertOrUpdateBatch(Arrays.asList(
                new ContentHashEntity("film", 1, user, playlist, "a", 1),
                new ContentHashEntity("film", 2, user, playlist, "b", 1),
                new ContentHashEntity("channel", 1, user, playlist, "c", 1))));
        // Writing film 1 again must replace its hash: the count for films stays 2, and the new
        // value a2 is read back.
        offRun(() -> dao.insertOrUpdate(new ContentHashEntity("film", 1, user, playlist, "a2", 2)));

        assertEquals("a2", off(() -> dao.getHashes(user, playlist, "film")).get(1));
        assertEquals(2, (int) off(() -> dao.countHashes(user, playlist, "film")));

        // Keeps only film 2's hash among the films; the channel's hash with the same id 1 is left
        // alone.
        offRun(() -> dao.deleteHashesNotIn("film", user, playlist, Arrays.asList(2)));
        assertNull(off(() -> dao.findHash("film", user, 1, playlist)));
        assertEquals("b", off(() -> dao.findHash("film", user, 2, playlist)));

        // Deleting all hashes is scoped to one content type: films go to 0 and the channel's hash
        // stays.
        offRun(() -> dao.deleteAllHashes(user, playlist, "film"));
        assertEquals(0, (int) off(() -> dao.countHashes(user, playlist, "film")));
        assertEquals(1, (int) off(() -> dao.countHashes(user, playlist, "channel")));
    }

    @Test
    public void theCurrentProfileIsTheOneActiveLastAndTheInstanceIsShared() throws Exception {
        // A second user with no createdAt. After setActiveUser, getCurrentUser must return this
        // one, not the user made in setUp.
        long bob = off(() -> {
            UserEntity u = new UserEntity();
            u.name = "Bob";
            return db.getUserDao().insertUser(u);
        });
        offRun(() -> db.getUserDao().setActiveUser(bob));
        assertEquals("Bob", off(() -> db.getUserDao().getCurrentUser().name));
        // getInstance hands back the same object while the instance is open.
        assertSame(db, AppDatabase.getInstance(context()));
    }

    @Test
    public void deletingAProfileRemovesItsPlaylistsAndChannels() throws Exception {
        offRun(() -> db.getChaineTVDao().insert(channel(1, "Alpha", 0, 0)));

        // Deleting the user must also remove its playlist and the channel in it; every count is 0
        // because this test's rows all belong to that one user.
        offRun(() -> db.getUserDao().deleteUser(user));

        assertEquals(0, (int) off(() -> db.getUserDao().countUsers()));
        assertEquals(0, (int) off(() -> db.getChaineTVDao().getCount()));
        assertEquals(0, (int) off(() -> db.getPlaylistDao().countPlaylists()));
    }
}
