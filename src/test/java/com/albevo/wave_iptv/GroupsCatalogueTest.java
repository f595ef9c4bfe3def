/*
 * Shows that hiding a series group in GroupVisibilityListFragment removes it from FilmsActivity's
 * group drawer. A first activity lists 4 drawer entries. The visibility list is added inside that
 * activity and the switch on its second row is turned off. A new FilmsActivity built afterwards
 * lists one entry fewer, which shows the setting is read again when the drawer is built.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.myapp.wave.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** On the catalogue: a series group hidden in the group visibility settings leaves the films drawer. */
@RunWith(RobolectricTestRunner.class)
public class GroupsCatalogueTest extends FilmsTestSupport {

    @Test
    public void aHiddenSeriesGroupLeavesTheCatalogue() throws Exception {
        FilmsActivity before = Robolectric.buildActivity(FilmsActivity.class).setup().get();
        waitFor(() -> before.groupsAdapter != null);
        // Four drawer entries before any group is hidden.
        assertEquals(4, before.groupsList.getAdapter().getItemCount());

        GroupVisibilityListFragment groups = new GroupVisibilityListFragment();
        before.getSupportFragmentManager().beginTransaction().add(android.R.id.content, groups).commitNow();
        // The visibility list loads asynchronously; two groups are expected for this playlist.
        waitFor(() -> groups.getGroups().size() == 2);
        RecyclerView rows = groups.requireView().findViewById(R.id.groupRecyclerView);
        assertEquals("Series: Drama", text(row(rows, 1), R.id.tvGroupName));
        // Clicking the switch toggles the group off; the wait below confirms the list's own model
        // changed.
        row(rows, 1).findViewById(R.id.switchGroupVisibility).performClick();
        waitFor(() -> !groups.getGroups().get(1).isVisible);

        // A fresh activity, so the drawer is rebuilt from the stored visibility.
        FilmsActivity after = Robolectric.buildActivity(FilmsActivity.class).setup().get();
        waitFor(() -> after.groupsAdapter != null);
        // 4 - 1 = 3 entries, and Action now sits at position 2.
        assertEquals(3, after.groupsList.getAdapter().getItemCount());
        assertEquals("Action", text(row(after.groupsList, 2), R.id.drawer_group_name));
    }
}
