/*
 * Drives the group and channel settings screens over a guide started by startGuide and checks that
 * EpgFragment's groups and channels follow. open adds a settings screen to the guide's activity
 * and waits for its list fragment. names reduces groups to their shown names. answer fills the PIN
 * or rename dialog and confirms it. Each test acts on list rows, then waits on the guide or the
 * database, because the updates land asynchronously. Parental locks need a PIN, created on first
 * use. Both unlocking and showing a hidden group ask for that PIN again.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.entity.GroupEntity;
import com.myapp.wave.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The groups and channels settings, from the app's start, change what the guide lists. */
@RunWith(RobolectricTestRunner.class)
public class GroupsSettingsTest extends GuideTestSupport {

    /** Opens a settings screen over the guide, as the settings drawer shows it. */
    private <T extends Fragment> T open(EpgFragment guide, Fragment screen, int container, Class<T> listType) throws Exception {
        // commitNow attaches the screen synchronously. Its list is a child fragment that can
        // appear later, hence the wait on the container.
        guide.requireActivity().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        waitFor(() -> listType.isInstance(screen.getChildFragmentManager().findFragmentById(container)));
        return listType.cast(screen.getChildFragmentManager().findFragmentById(container));
    }

    /**
     * A non-empty customName wins over originalName, so renamed groups are compared by their new
     * name.
     */
    private static List<String> names(List<GroupEntity> groups) {
        List<String> names = new ArrayList<>();
        for (GroupEntity g : groups) names.add(g.customName != null && !g.customName.isEmpty() ? g.customName : g.originalName);
        return names;
    }

    /**
     * The cast fails if the latest dialog is not an AlertDialog, which makes an unexpected dialog
     * fail the test.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the PIN (and its confirmation when the dialog asks for it) and presses the positive button. */
    private static void answer(String pin, String confirm) {
        // The dialog's first EditText holds the PIN or the new name.
        AlertDialog d = dialog();
        EditText first = find(d.getWindow().getDecorView(), EditText.class);
        first.setText(pin);
        // The confirmation field is taken as the second child of the first field's parent; it is
        // filled only when a confirmation is passed.
        if (confirm != null) ((EditText) ((ViewGroup) first.getParent()).getChildAt(1)).setText(confirm);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button click before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hidingAGroupAndAChannelRemovesThemFromTheGuide() throws Exception {
        EpgFragment f = startGuide();
        GroupVisibilityListFragment groups = open(f, new GroupVisibilityFragment(), R.id.groupSettingsContainer, GroupVisibilityListFragment.class);
        // Three groups: News, Sports and Kids, as the names after the reorder in the next test
        // show.
        waitFor(() -> groups.getGroups().size() == 3);
        RecyclerView rows = groups.requireView().findViewById(R.id.groupRecyclerView);
        // Row 2's visibility switch hides Kids, leaving News and Sports in the guide.
        item(rows, 2).findViewById(R.id.switchGroupVisibility).performClick();
        waitFor(() -> f.getGroups().size() == 2);
        assertEquals(List.of("News", "Sports"), names(f.getGroups()));

        ChannelVisibilityListFragment channels = open(f, new ChannelVisibilityManagementFragment(), R.id.channelListContainer, ChannelVisibilityListFragment.class);
        waitFor(() -> channels.getChannels().size() == 2);
        RecyclerView channelRows = channels.requireView().findViewById(R.id.channelVisibilityList);
        // A channel row is toggled by clicking the row itself; row 1 is World Report, so only Wave
        // News stays.
        item(channelRows, 1).performClick();
        waitFor(() -> f.getChannels().size() == 1);
        assertEquals("Wave News", f.getChannels().get(0).nom);
        // The row's status text also switches to the hidden label.
        assertEquals(f.getString(R.string.text_channel_hidden),
                ((TextView) item(channelRows, 1).findViewById(R.id.textChannelStatus)).getText().toString());
    }

    @Test
    public void groupsAreRenamedAndReorderedAndChannelsRenamedAndSortedAndTheGuideFollows() throws Exception {
        EpgFragment f = startGuide();
        GroupListFragment list = open(f, new GroupManagementFragment(), R.id.groupSettingsContainer, GroupListFragment.class);
        waitFor(() -> list.getGroups().size() == 3);
        RecyclerView rows = list.requireView().findViewById(R.id.groupRecyclerView);
        // Moving row 2 (Kids) up swaps it with Sports.
        item(rows, 2).findViewById(R.id.btnMoveUp).performClick();
        waitFor(() -> names(f.getGroups()).equals(List.of("News", "Kids", "Sports")));
        // A plain click on a group row opens the rename dialog, which has no confirmation field.
        item(rows, 0).performClick();
        answer("Headlines", null);
        waitFor(() -> "Headlines".equals(f.getCurrentGroupName()));
        // Both are stored: read back from the database.
        assertEquals(List.of("Headlines", "Kids", "Sports"),
                names(off(() -> AppDatabase.getInstance(context).getGroupDao().findByPlaylistAndType(playlistId, "LIVE"))));

        ChannelVisibilityManagementFragment management = new ChannelVisibilityManagementFragment();
        ChannelVisibilityListFragment channels = open(f, management, R.id.channelListContainer, ChannelVisibilityListFragment.class);
        waitFor(() -> channels.getChannels().size() == 2);
        RecyclerView channelRows = channels.requireView().findViewById(R.id.channelVisibilityList);
        // Unpaid, renaming a channel only shows the Premium hint.
        item(channelRows, 0).performLongClick();
        assertEquals(f.getString(R.string.help_channel_visibility_premium), management.getHintView().getText().toString());
        // Premium is set directly in the preferences the app reads, so the next long click opens
        // the rename dialog.
        context.getSharedPreferences("premium_prefs", Context.MODE_PRIVATE).edit().putBoolean("isLifetimePremium", true).apply();
        item(channelRows, 0).performLongClick();
        answer("Wave 1", null);
        waitFor(() -> "Wave 1".equals(f.getChannels().get(0).getDisplayName()));

        Object sort = channels.requireView().findViewById(R.id.btnSortChannels);
        ((TextView) sort).performClick();
        // After the first click the button shows the Z-A label.
        waitFor(() -> f.getString(R.string.button_channel_sort_alpha_za).equals(((TextView) sort).getText().toString()));
        ((TextView) sort).performClick();
        // After the second click World Report comes before Wave 1, a descending order of the
        // display names, while the button reads the A-Z label.
        waitFor(() -> "World Report".equals(f.getChannels().get(0).getDisplayName()));
        assertEquals(f.getString(R.string.button_channel_sort_alpha_az), ((TextView) sort).getText().toString());
    }

    @Test
    public void aLockNeedsAParentalPinAndUnlockingOrShowingAHiddenGroupAsksForIt() throws Exception {
        EpgFragment f = startGuide();
        GroupVisibilityListFragment groups = open(f, new GroupVisibilityFragment(), R.id.groupSettingsContainer, GroupVisibilityListFragment.class);
        waitFor(() -> groups.getGroups().size() == 3);
        RecyclerView rows = groups.requireView().findViewById(R.id.groupRecyclerView);
        // The id of the group keyed "2" in the seeded playlist, used by both the lock switch and
        // the guide.
        long sports = groupIds.get("2");

        // No PIN yet: locking asks for a new one; a short one is refused and nothing is locked.
        item(rows, 1).findViewById(R.id.switchGroupLock).performClick();
        // A two-digit PIN is refused with a toast, and no lock is stored.
        answer("12", "12");
        assertEquals(f.getString(R.string.error_pin_too_short), ShadowToast.getTextOfLatestToast());
        item(rows, 1).findViewById(R.id.switchGroupLock).performClick();
        // A four-digit PIN with a matching confirmation creates the PIN and locks the group.
        answer("4321", "4321");
        waitFor(() -> Boolean.TRUE.equals(groups.getLocks().get(sports)));
        // The lock is checked in the database too, not only in the list's map.
        assertEquals(Boolean.TRUE, off(() -> AppDatabase.getInstance(context).getGroupLockDao().isGroupLocked(sports, userId, playlistId)));

        // The guide now asks for the PIN before showing the group.
        RecyclerView guideGroups = f.requireView().findViewById(R.id.epg_group_list);
        // Guide row 1 is the locked group, so clicking it opens the PIN dialog instead of
        // switching.
        item(guideGroups, 1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The right PIN lets the guide change its current group.
        answer("4321", null);
        waitFor(() -> f.getCurrentGroupId() == sports);

        // Unlocking: a wrong PIN keeps the lock, the right one removes it.
        item(rows, 1).findViewById(R.id.switchGroupLock).performClick();
        // Unlocking asks only for the existing PIN, so no confirmation is passed.
        answer("0000", null);
        assertEquals(f.getString(R.string.error_pin_incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, off(() -> AppDatabase.getInstance(context).getGroupLockDao().isGroupLocked(sports, userId, playlistId)));
        item(rows, 1).findViewById(R.id.switchGroupLock).performClick();
        answer("4321", null);
        waitFor(() -> Boolean.FALSE.equals(groups.getLocks().get(sports)));
        // Not TRUE rather than FALSE: removing the lock may leave no row at all.
        assertNotEquals(Boolean.TRUE, off(() -> AppDatabase.getInstance(context).getGroupLockDao().isGroupLocked(sports, userId, playlistId)));

        // Hiding is free; showing the hidden group again asks for the PIN.
        item(rows, 2).findViewById(R.id.switchGroupVisibility).performClick();
        waitFor(() -> f.getGroups().size() == 2);
        // The same switch now shows the group again; answer supplies the PIN that showing
        // requires.
        item(rows, 2).findViewById(R.id.switchGroupVisibility).performClick();
        answer("4321", null);
        waitFor(() -> f.getGroups().size() == 3);
        assertTrue(groups.getGroups().get(2).isVisible);
    }
}
