/*
 * Walks the custom-group flow from the films catalogue into CustomGroupManagementActivity and
 * back, using waitFor, row, off and db from FilmsTestSupport. The button is first tried without
 * the premium flag, then with it set in the billing preferences, and the intent it starts builds
 * the management activity. A group is created through two dialogs, recoloured from a long-press
 * list and given the fifth film. The resumed catalogue must then list it with its colour, count
 * and film.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.albevo.wave_iptv.entity.CustomGroupEntryEntity;
import com.albevo.wave_iptv.entity.GroupEntity;
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.myapp.wave.R;

import org.junit.Test;

import app.data.BillingHelper;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** A custom group is created, recoloured and given a film, then shows in the catalogue. */
@RunWith(RobolectricTestRunner.class)
public class CustomGroupManagementTest extends FilmsTestSupport {

    @Test
    public void customGroupIsCreatedRecolouredAndGivenAFilm() throws Exception {
        // From the catalogue: custom groups are premium, so unpaid the paywall shows and nothing opens.
        FilmsActivity catalogue = Robolectric.buildActivity(FilmsActivity.class).setup().get();
        catalogue.findViewById(R.id.films_custom_groups_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(catalogue).getNextStartedActivity());
        // The store's answer for a paid purchase, set by the test alone: the button opens the screen.
        catalogue.getSharedPreferences(BillingHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isLifetimePremium", true).commit();
        catalogue.findViewById(R.id.films_custom_groups_button).performClick();
        Intent open = shadowOf(catalogue).getNextStartedActivity();
        CustomGroupManagementActivity activity = Robolectric.buildActivity(CustomGroupManagementActivity.class, open).setup().get();
        // Waits until all 45 items are loaded, so the row positions clicked later refer to real
        // films.
        waitFor(() -> activity.contentList.getAdapter().getItemCount() == 45);

        activity.findViewById(R.id.customGroupCreateButton).performClick();
        AlertDialog typeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the type dialog without changing its choice gives a VOD group, as asserted
        // below; the wait ensures the next dialog is the name dialog and not this one.
        typeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != typeDialog);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputEditText) nameDialog.findViewById(R.id.dialogInputEditText)).setText("Weekend");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the new group is both listed and selected, since the film click below is
        // added to the selected group.
        waitFor(() -> activity.groups.size() == 1 && activity.selectedGroupId == activity.groups.get(0).id);
        GroupEntity created = activity.groups.get(0);
        assertEquals("Weekend", created.customName);
        assertEquals("VOD", created.type);
        assertTrue(created.isCustom);

        // Recolour: long press, then the palette's red.
        row(activity.groupList, 0).performLongClick();
        Dialog palette = ShadowDialog.getLatestDialog();
        ListView options = ((AlertDialog) palette).getListView();
        // Item 1 of the palette is the red expected below as #E53935.
        shadowOf(options).performItemClick(1);
        waitFor(() -> "#E53935".equals(activity.groups.get(0).accentColor));

        // Give it a film.
        row(activity.contentList, 4).performClick();
        waitFor(() -> activity.groupContentKeys.contains(5L));
        // Reads the stored entries directly, so the check covers the database and not only the
        // in-memory keys.
        ArrayList<?> entries = off(() -> db.getCustomGroupEntryDao().getEntriesByGroup(created.id));
        assertEquals(1, entries.size());
        assertEquals(5L, ((CustomGroupEntryEntity) entries.get(0)).contentId);
        assertEquals(View.VISIBLE, row(activity.contentList, 4).findViewById(R.id.customGroupContentCheck).getVisibility());

        // Back on the catalogue, it lists the group, coloured, with its film.
        catalogue.onResume();
        waitFor(() -> catalogue.groupsAdapter != null && catalogue.groupsAdapter.getItemCount() == 5);
        View groupRow = row(catalogue.groupsList, 4);
        assertEquals("Weekend", ((android.widget.TextView) groupRow.findViewById(R.id.drawer_group_name)).getText().toString());
        assertEquals("1", ((android.widget.TextView) groupRow.findViewById(R.id.drawer_group_count)).getText().toString());
        assertEquals(android.graphics.Color.parseColor("#E53935"), ((android.graphics.drawable.ColorDrawable) groupRow.findViewById(R.id.drawer_group_accent).getBackground()).getColor());
        groupRow.performClick();
        waitFor(() -> "Weekend".equals(catalogue.groupTitleView.getText().toString()) && catalogue.filmsAdapter.getItemCount() == 1);
        assertEquals("Film 05", ((FilmEntity) catalogue.filmsAdapter.mediaList.get(0)).nom);
    }
}
