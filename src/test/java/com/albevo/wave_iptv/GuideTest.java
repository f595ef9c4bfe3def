/*
 * Tests the live guide started through startGuide or a deep link into MainActivity2, on the
 * playlist and XMLTV served by the inherited test server. Programme lists are read back through
 * EpgFragment's getters, and day checks use day, which converts a time in millis to a date in the
 * fragment's zone. The tests cover list and grid modes, the day and time-of-day filters, playing a
 * channel, the deep link, the PIN for a locked group, update notices, the exit dialog, reminders
 * and favourites. Reminders run through the WorkManager test driver, and their stored row is read
 * directly with SQL through reminderRow.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.ui.ProgramGuideSchedule;
import app.ui.EpgViewMode;

import com.albevo.wave_iptv.entity.GroupLockEntity;
import com.albevo.wave_iptv.entity.ParentalCodeEntity;
import com.myapp.wave.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZonedDateTime;

import java.util.List;

/** The live guide (jobs 12-14) from the app's start, on the stand-in provider's playlist and XMLTV. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest extends GuideTestSupport {

    /**
     * Uses the fragment's zone, not the JVM default, so dates match what the guide shows.
     */
    private static LocalDate day(EpgFragment f, long millis) {
        return ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), f.getZoneId()).toLocalDate();
    }

    /**
     * A schedule counts for the date if it starts on it or its last millisecond falls on it. For
     * example, 23:00-00:00 has end - 1 at 23:59:59.999, so it belongs to the earlier day only. A
     * programme that crosses midnight into the date still counts.
     */
    private static void assertAllOn(EpgFragment f, List<ProgramGuideSchedule> schedules, LocalDate date) {
        assertFalse(schedules.isEmpty());
        for (ProgramGuideSchedule s : schedules) {
            assertTrue(day(f, s.getStartsAtMillis()).equals(date) || day(f, s.getEndsAtMillis() - 1).equals(date));
        }
    }

    @Test
    public void guideListsGroupsChannelsAndTheChosenDaysProgrammesInListAndGridAndPlaysAChannel() throws Exception {
        EpgFragment f = startGuide();
        View root = f.requireView();
        RecyclerView groups = root.findViewById(R.id.epg_group_list);
        // Three seeded groups and two channels in the first group.
        assertEquals(3, groups.getAdapter().getItemCount());
        assertEquals("News", ((TextView) item(groups, 0).findViewById(R.id.group_name)).getText().toString());
        RecyclerView channels = root.findViewById(R.id.epg_channel_list);
        assertEquals(2, channels.getAdapter().getItemCount());
        assertEquals("Wave News", ((TextView) item(channels, 0).findViewById(R.id.epg_channel_name)).getText().toString());

        // Today's programmes of the first channel, beside it.
        LocalDate today = LocalDate.now(f.getZoneId());
        RecyclerView programmes = root.findViewById(R.id.epg_program_list);
        // At least seven programmes for today on the first channel, the first being Night
        // Bulletin.
        assertTrue(programmes.getAdapter().getItemCount() >= 7);
        assertEquals("Night Bulletin", ((TextView) item(programmes, 0).findViewById(R.id.programTitle)).getText().toString());
        assertAllOn(f, f.schedulesOf(f.getSelectedChannel()), today);

        // Another day, chosen in the day filter.
        root.findViewById(R.id.programguide_day_filter).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the day list is tomorrow, as the filter label checked below confirms.
        days.getListView().performItemClick(null, 2, 0);
        // Waits until the reloaded list ends on tomorrow, since the old day's schedules are
        // replaced asynchronously.
        waitFor(() -> {
            List<ProgramGuideSchedule> shown = f.schedulesOf(f.getSelectedChannel());
            return !shown.isEmpty() && day(f, shown.get(shown.size() - 1).getStartsAtMillis()).equals(today.plusDays(1));
        });
        assertAllOn(f, f.schedulesOf(f.getSelectedChannel()), today.plusDays(1));
        assertEquals(f.getString(R.string.guide_tomorrow), ((TextView) root.findViewById(R.id.programguide_day_filter)).getText().toString());

        // Grid mode: one row per channel, the row's cells are that day's programmes.
        root.findViewById(R.id.epg_mode_button).performClick();
        assertEquals(EpgViewMode.GRID, f.getViewMode());
        ProgramGuideGridView grid = root.findViewById(R.id.programguide_grid);
        assertEquals(View.VISIBLE, root.findViewById(R.id.epg_grid_container).getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        // At the screen's own size (a phone's), the time axis and the rows have room for the day's cells.
        RecyclerView timeline = root.findViewById(R.id.epg_timeline_row);
        // Cells are only created once the grid, the time axis and the first row have been laid out
        // with a width.
        waitFor(() -> grid.getChildCount() == 2 && timeline.getWidth() > 0 && timeline.getChildCount() > 0
                && ((RecyclerView) grid.getChildAt(0).findViewById(R.id.row)).getChildCount() > 0);
        ProgramGuideRowGridView row = item(grid, 0).findViewById(R.id.row);
        ProgramGuideItemView cell = (ProgramGuideItemView) item(row, 0);
        // The first cell of row 0 starts on tomorrow, the chosen day, and is Night Bulletin.
        assertEquals(today.plusDays(1), day(f, cell.getSchedule().getStartsAtMillis()));
        assertEquals("Night Bulletin", cell.getText().toString());
        // The time-of-day filter moves the rows to that time of the day.
        root.findViewById(R.id.programguide_time_of_day_filter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        // Rebinding the rows makes them apply the new scroll position.
        grid.getAdapter().notifyDataSetChanged();
        row = item(grid, 0).findViewById(R.id.row);
        item(row, 3);
        // The first visible cell after the filter is Midday News, not the day's first programme.
        int first = ((androidx.recyclerview.widget.LinearLayoutManager) row.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("Midday News", ((ProgramGuideItemView) row.getLayoutManager().findViewByPosition(first)).getText().toString());

        // Choosing a channel opens the live player on its stream.
        root.findViewById(R.id.epg_mode_button).performClick();
        item(channels, 1).performClick();
        // The click starts the TV player activity directly; the intent is read from the shadow
        // activity.
        Intent player = shadowOf(f.requireActivity()).getNextStartedActivity();
        assertEquals("com.albevo.wave_iptv.VideoPlayerActivity_TV", player.getComponent().getClassName());
        // The stream URL is built on the test server's base URL for the second channel.
        assertEquals(server.url() + "/live/demo/demo/102.ts", player.getStringExtra("videoUrl"));
    }

    @Test
    public void theDeepLinkOpensTheTargetGroupWithItsChannelSelected() throws Exception {
        // Asks MainActivity2 to open the guide on group "2" with channel 104 selected in the
        // current playlist.
        Intent link = new Intent(context, MainActivity2.class).putExtra("navigateTo", "epg")
                .putExtra("targetChannelId", 104).putExtra("targetGroupId", groupIds.get("2").longValue()).putExtra("targetPlaylistId", playlistId);
        MainActivity2 activity = org.robolectric.Robolectric.buildActivity(MainActivity2.class, link).setup().get();
        EpgFragment f = (EpgFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Both the group switch and that group's two channels must arrive before the selection is
        // checked.
        waitFor(() -> f.getCurrentGroupId() == groupIds.get("2") && f.getChannels().size() == 2);
        assertEquals("Goal TV", f.getSelectedChannel().nom);
        // The selected channel's schedules are loaded as well, starting with Goal Replay.
        assertEquals("Goal Replay", f.schedulesOf(f.getSelectedChannel()).get(0).getDisplayTitle());
    }

    @Test
    public void lockedGroupAsksForThePinAndRefusesAWrongOneUpdatesShowAndLongBackOffersTheExitDialog() throws Exception {
        long sports = groupIds.get("2");
        // A lock on group "2" and an active PIN are stored before the guide starts, so the guide
        // sees them on its first load.
        off(() -> {
            GroupLockEntity lock = new GroupLockEntity();
            lock.userId = userId;
            lock.playlistId = playlistId;
            lock.groupId = sports;
            AppDatabase.getInstance(context).getGroupLockDao().saveGroupLock(lock);
            ParentalCodeEntity code = new ParentalCodeEntity();
            code.userId = userId;
            code.pinCode = "1234";
            code.isActive = true;
            AppDatabase.getInstance(context).getParentalCodeDao().saveParentalCode(code);
            return null;
        });
        EpgFragment f = startGuide();
        RecyclerView groups = f.requireView().findViewById(R.id.epg_group_list);

        item(groups, 1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        find(pin.getWindow().getDecorView(), EditText.class).setText("0000");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong PIN gives a toast only; the guide stays on group "1" and shows no channels.
        waitFor(() -> f.getString(R.string.error_pin_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(groupIds.get("1").longValue(), f.getCurrentGroupId());
        assertEquals(0, f.getChannels().size());

        item(groups, 1).performClick();
        // Waits for a new PIN dialog, not the dismissed one.
        waitFor(() -> ShadowDialog.getLatestDialog() != pin && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        find(again.getWindow().getDecorView(), EditText.class).setText("1234");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With the right PIN the guide moves to the locked group and loads its two channels.
        waitFor(() -> f.getCurrentGroupId() == sports && f.getChannels().size() == 2);
        assertEquals("Stadium One", f.getChannels().get(0).nom);

        // A content update running shows its notice until it completes.
        View updating = f.requireView().findViewById(R.id.epg_update_view);
        // An update-status broadcast shows the update notice; the completion broadcast hides it
        // again.
        broadcast.BroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.albevo.wave_iptv.UPDATE_STATUS"));
        waitFor(() -> updating.getVisibility() == View.VISIBLE);
        broadcast.BroadcastHelper.getInstance(context).sendBroadcast(new Intent("com.albevo.wave_iptv.UPDATE_COMPLETE"));
        waitFor(() -> updating.getVisibility() == View.GONE);

        // A back key-down with a repeat count of 1, the long back the test name refers to.
        KeyEvent longBack = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1);
        // The activity consumes the key and shows the exit dialog instead of going back.
        assertTrue(f.requireActivity().onKeyDown(KeyEvent.KEYCODE_BACK, longBack));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvExitTitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // Confirming the exit dialog finishes the activity.
        assertTrue(f.requireActivity().isFinishing());
    }

    @Test
    public void aComingProgrammeSetsAReminderThatNotifiesAtItsStartAndAPastOneIsRefused() throws Exception {
        // Initialised before the guide starts, so scheduled reminders go to the test WorkManager,
        // which runs them only when the test driver says.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        EpgFragment f = startGuide();
        RecyclerView programmes = f.requireView().findViewById(R.id.epg_program_list);
        // Yesterday's programmes are all past.
        f.selectDay(0);
        waitFor(() -> day(f, f.schedulesOf(f.getSelectedChannel()).get(0).getStartsAtMillis()).isBefore(LocalDate.now(f.getZoneId())));
        item(programmes, 0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.programguide_detail_reminder).performClick();
        assertEquals(f.getString(R.string.error_reminder_past_program), ShadowToast.getTextOfLatestToast());
        // The refused reminder also leaves no details dialog held by the fragment.
        assertNull(f.getDetailsDialog());

        // Tomorrow's first programme is still to come.
        f.selectDay(2);
        // Index 1 is used because the day's first programme may begin the evening before and so be
        // past.
        waitFor(() -> day(f, f.schedulesOf(f.getSelectedChannel()).get(1).getStartsAtMillis()).isAfter(LocalDate.now(f.getZoneId())));
        ProgramGuideSchedule coming = f.schedulesOf(f.getSelectedChannel()).get(1);
        item(programmes, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.programguide_detail_reminder).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals(f.getString(R.string.guide_reminder_set, coming.getDisplayTitle())));
        // Read straight from the reminders table, so the test sees what was stored, not what the
        // UI shows.
        String sql = "SELECT contentId, title, scheduledAt, contentType, isActive FROM reminders";
        String[] stored = off(() -> reminderRow(sql));
        assertEquals("101", stored[0]);
        assertEquals(coming.getDisplayTitle(), stored[1]);
        assertEquals(String.valueOf(coming.getStartsAtMillis()), stored[2]);
        assertEquals("LIVE", stored[3]);
        // isActive is stored as 1 and read as "1" by Cursor.getString.
        assertEquals("1", stored[4]);

        // Due at the programme's start: then a notification with its title and note, and the reminder is put away.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag("reminder").get().get(0);
        long delay = coming.getStartsAtMillis() - System.currentTimeMillis();
        // The expected delay is measured after scheduling, so a minute's tolerance absorbs the
        // time since then.
        assertTrue(Math.abs(work.getInitialDelayMillis() - delay) < 60_000);
        // Nothing is shown before the delay is met.
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        off(() -> {
            // The test's work runs where its delay is met: off the main thread, as a worker does.
            WorkManagerTestInitHelper.getTestDriver(context).setInitialDelayMet(work.getId());
            return null;
        });
        waitFor(() -> !shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(coming.getDisplayTitle(), shown.extras.getString(Notification.EXTRA_TITLE));
        // The body is a fixed prefix followed by the programme's title.
        assertEquals("D\u00e9but de : " + coming.getDisplayTitle(), shown.extras.getString(Notification.EXTRA_TEXT));
        // After notifying, the reminder row stays but is marked inactive (0).
        assertEquals("0", off(() -> reminderRow(sql))[4]);
    }

    private String[] reminderRow(String sql) {
        // The try-with-resources block closes the cursor even when an assertion fails.
        try (Cursor c = AppDatabase.getInstance(context).getOpenHelper().getReadableDatabase().query(sql)) {
            // Exactly one reminder row is expected; each column is copied as a string in the
            // query's order.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            String[] row = new String[c.getColumnCount()];
            for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
            return row;
        }
    }

    @Test
    public void aChannelIsAddedToAndRemovedFromTheFavouritesShownBehindThePremiumGate() throws Exception {
        EpgFragment f = startGuide();
        View root = f.requireView();
        RecyclerView channels = root.findViewById(R.id.epg_channel_list);
        // A long click on row 1 adds World Report to the favourites, confirmed by the toast.
        item(channels, 1).performLongClick();
        waitFor(() -> f.getString(R.string.item_added_to_favorites, "World Report").equals(ShadowToast.getTextOfLatestToast()));

        // Unpaid: the favourites category shows the paywall and the group stays.
        root.findViewById(R.id.menuFavorisClickableEpg).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // While the paywall shows, the guide does not switch to favourites.
        assertFalse(f.getShowingFavorites());
        ShadowDialog.getLatestDialog().dismiss();

        // Paid (set by the test alone): the category lists the favourite.
        context.getSharedPreferences("premium_prefs", Context.MODE_PRIVATE).edit().putBoolean("isLifetimePremium", true).apply();
        root.findViewById(R.id.menuFavorisClickableEpg).performClick();
        waitFor(() -> f.getShowingFavorites() && f.getChannels().size() == 1);
        assertEquals("World Report", f.getChannels().get(0).nom);

        // In the favourites view, a long click on its only row removes it. The list empties and
        // the empty-state text shows.
        item(channels, 0).performLongClick();
        waitFor(() -> f.getChannels().isEmpty());
        assertEquals(f.getString(R.string.item_removed_from_favorites, "World Report"), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.epg_state_text).getVisibility());
    }
}
