/*
 * Checks how an open EpgFragment reacts to broadcasts sent through BroadcastHelper after
 * startGuide has shown the imported playlist. The update notice view and the fragment's updating
 * flag follow the in-progress broadcasts, and new programmes written to the database appear after
 * the updated broadcast. Another test sends the update sequence and changes the active playlist
 * while the activity is stopped, then checks the guide once it resumes. The remaining tests press
 * keys on the day filter, click the series entry, and send a preload broadcast that names a group
 * and channel.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import app.data.SessionManager2;
import app.ui.ProgramGuideSchedule;
import broadcast.BroadcastHelper;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.entity.PlaylistEntity;
import com.myapp.wave.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.List;

/**
 * The guide follows a guide-data update through GroupOrderChangedReceiver (notice, then the new
 * programmes) and, back from the settings, the playlist made active meanwhile; its header keys
 * (EpgKeyListener) and the series entry (OpenSeriesAction) lead on.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideUpdateBroadcastTest extends GuideTestSupport {

    /**
     * Prefixes the action with the app's package name and attaches this test's playlist id and the
     * active flag to every broadcast, including the updated one.
     */
    private void send(String action, boolean active) {
        BroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.albevo.wave_iptv." + action)
                .putExtra("extra_epg_playlist_id", playlistId).putExtra("extra_epg_update_active", active));
    }

    @Test
    public void aGuideUpdateShowsItsNoticeAndThenTheNewProgrammes() throws Exception {
        // The notice must show, then hide, before the updated broadcast asks the guide to reload
        // programmes.
        EpgFragment f = startGuide();
        View updating = f.requireView().findViewById(R.id.epg_update_view);
        send("ACTION_EPG_UPDATE_IN_PROGRESS", true);
        // Both the notice view and isEpgUpdating must be on before the new programme is written.
        waitFor(() -> updating.getVisibility() == View.VISIBLE && f.isEpgUpdating());

        // The same "yyyyMMddHHmmss Z" layout as the XMLTV start and stop strings the importer
        // stores.
        DateTimeFormatter xmltv = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z");
        // Today is taken in the fragment's own zone, so 23:10 to 23:40 falls on the day the guide
        // shows.
        LocalDate today = LocalDate.now(f.getZoneId());
        off(() -> {
            EPGEntity p = new EPGEntity();
            p.playlistId = playlistId;
            // The programme's channel is the selected channel's tvgId, the same link the importer
            // makes from the XMLTV channel attribute.
            p.channel = f.getSelectedChannel().tvgId;
            p.title = "Late Special";
            p.start = xmltv.format(today.atTime(23, 10).atZone(f.getZoneId()));
            p.stop = xmltv.format(today.atTime(23, 40).atZone(f.getZoneId()));
            AppDatabase.getInstance(context).getEpgDao().insertAll(List.of(p));
            return null;
        });
        send("ACTION_EPG_UPDATE_IN_PROGRESS", false);
        waitFor(() -> updating.getVisibility() == View.GONE);
        send("ACTION_EPG_UPDATED", false);
        // Passes only once the reloaded schedule of the selected channel includes the inserted
        // title.
        waitFor(() -> f.schedulesOf(f.getSelectedChannel()).stream().map(ProgramGuideSchedule::getDisplayTitle).anyMatch("Late Special"::equals));
    }

    @Test
    public void backFromTheSettingsTheGuideShowsThePlaylistMadeActiveAndTheUpdateNoticeEnds() throws Exception {
        EpgFragment f = startGuide();
        // Creates a second playlist with one "Music" group holding channel 9001 and returns its
        // id. No guide data is written for it.
        long other = off(() -> {
            AppDatabase db = AppDatabase.getInstance(context);
            PlaylistEntity playlist = new PlaylistEntity();
            playlist.name = "Short M3U";
            playlist.userOwnerId = userId;
            long id = db.getPlaylistDao().insertPlaylist(playlist);
            GroupEntity group = new GroupEntity();
            group.playlistId = id;
            group.originalName = "Music";
            group.type = "LIVE";
            group.userId = userId;
            ChaineTVEntity channel = new ChaineTVEntity();
            channel.id = 9001;
            channel.userId = userId;
            channel.playlistId = id;
            channel.groupId = db.getGroupDao().insertGroup(group);
            channel.nom = "Music One";
            db.getChaineTVDao().insertAll(List.of(channel));
            return id;
        });
        // The activity is stopped, as when leaving for the settings; the active playlist changes
        // and every broadcast is sent while it is stopped.
        guide.pause().stop();
        SessionManager2.getInstance(context).saveActivePlaylistId(other);
        // The update service's order: guide notice on, guide updated, notice off, update complete.
        BroadcastHelper b = BroadcastHelper.getInstance(context);
        b.sendBroadcast(new Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATE_IN_PROGRESS").putExtra("extra_epg_playlist_id", other).putExtra("extra_epg_update_active", true));
        b.sendBroadcast(new Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATED").putExtra("extra_epg_playlist_id", other));
        b.sendBroadcast(new Intent("com.albevo.wave_iptv.ACTION_EPG_UPDATE_IN_PROGRESS").putExtra("extra_epg_playlist_id", other).putExtra("extra_epg_update_active", false));
        b.sendBroadcast(new Intent("com.albevo.wave_iptv.UPDATE_COMPLETE").putExtra("success", true));
        // After the restart, the guide must show the other playlist's single group and single
        // channel.
        guide.restart().resume();
        waitFor(() -> f.getGroups().size() == 1 && f.getChannels().size() == 1 && "Music One".equals(f.getChannels().get(0).nom));
        // The notice ends hidden even though the "on" broadcast was sent while the guide was
        // stopped.
        assertEquals(View.GONE, f.requireView().findViewById(R.id.epg_update_view).getVisibility());
    }

    @Test
    public void theHeaderKeysMoveFocusAndTheSeriesEntryOpensTheCatalogue() throws Exception {
        EpgFragment f = startGuide();
        View root = f.requireView();
        View day = root.findViewById(R.id.programguide_day_filter);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        // Each key is sent to the day filter, and each dispatch must be consumed. LEFT moves focus
        // to the channels menu entry, DOWN into the channel list (hasFocus, since a child may hold
        // focus) and RIGHT to the mode button.
        assertTrue(day.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertTrue(root.findViewById(R.id.menuChainesClickable).isFocused());
        assertTrue(day.dispatchKeyEvent(down));
        assertTrue(root.findViewById(R.id.epg_channel_list).hasFocus());
        assertTrue(day.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
        assertTrue(root.findViewById(R.id.epg_mode_button).isFocused());

        root.findViewById(R.id.menuSeriesClickable).performClick();
        // peek waits without consuming the started intent, and getNextStartedActivity then takes
        // it to check the target.
        waitFor(() -> shadowOf(f.requireActivity()).peekNextStartedActivity() != null);
        assertEquals(FilmsActivity.class.getName(), shadowOf(f.requireActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLivePlayersPreloadOpensItsGroupOnTodayWithItsChannelSelected() throws Exception {
        EpgFragment f = startGuide();
        // With day 2 selected, the later check that the date is today passes only if the preload
        // changed the day.
        f.selectDay(2);
        // Category "2" is the group the wait below expects to hold two channels, one of them "Goal
        // TV".
        long sports = groupIds.get("2");
        // The group is given by its Room id, while the channel id is sent as the string "104".
        BroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.albevo.wave_iptv.ACTION_PRELOAD_EPG")
                .putExtra("extra_playlist_id", playlistId).putExtra("extra_group_id", sports).putExtra("extra_channel_id", "104"));
        waitFor("Sports with Goal TV selected", () -> state(f), () -> f.getCurrentGroupId() == sports && f.getChannels().size() == 2
                && f.getSelectedChannel() != null && "Goal TV".equals(f.getSelectedChannel().nom));
        assertEquals(state(f), LocalDate.now(f.getZoneId()), f.getSelectedDate());
        // The first schedule entry of "Goal TV" must be the server's "Goal Replay".
        assertEquals(state(f), "Goal Replay", f.schedulesOf(f.getSelectedChannel()).get(0).getDisplayTitle());

        // As when openGroup opens the group at once (its lock read before it suspends): the group's load
        // starts with the former day, and the preload's day comes after it.
        f.selectDay(2);
        long news = groupIds.get("1");
        // Sets the group to category "1" and loads its channels, then loads programmes for today
        // explicitly.
        f.setCurrentGroupId(news);
        f.loadChannelsForGroup();
        f.loadPrograms(playlistId, news, LocalDate.now(f.getZoneId()));
        // Today's start of day in the fragment's zone as epoch milliseconds; the grid's start time
        // must equal it.
        long today = LocalDate.now(f.getZoneId()).atStartOfDay(f.getZoneId()).toInstant().toEpochMilli();
        waitFor("News on today", () -> state(f), () -> "Wave News".equals(f.getChannels().get(0).nom)
                && f.getEpgGrid().getStartTimeMillis() == today);
    }
}
