/*
 * Opens the remote-control mapping fragment in a bare AppCompat activity, presses the RED cell of
 * the SEARCH row and reads the saved TV mapping back through KeyBindings. With the purchase flag
 * set, RED must then map to SEARCH and TOGGLE_FAVORITE must end up on BLUE. Without the flag, the
 * paywall appears and RED keeps TOGGLE_FAVORITE.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.data.BillingHelper;
import app.data.CloudUser;
import app.iptv.util.IptvUtils;

import java.lang.reflect.Field;
import java.util.EnumMap;

import keymap.KeyBindings;
import keymap.KeyCode;
import keymap.KeyCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A colour key is remapped to a TV command, the one that held it takes the freed key. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRemoteMappingTest {
    /**
     * Before and after each test, closes any premium dialog and nulls the static BillingHelper and
     * CloudUser instances by reflection, so one test's state is not reused by the next.
     */
    @Before
    @After
    public void reset() throws Exception {
        IptvUtils.dismissPremiumDialog();
        for (Class<?> c : new Class<?>[] {BillingHelper.class, CloudUser.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Writes the lifetime-purchase flag synchronously, attaches the fragment with commitNow and
     * idles the main looper, so the rows exist by the time the test reaches into tvRows.
     */
    private RemoteControlMappingFragment start(boolean paid) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // The store's answer for a paid lifetime purchase, set by the test alone.
        activity.getSharedPreferences(BillingHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isLifetimePremium", paid).commit();
        RemoteControlMappingFragment fragment = new RemoteControlMappingFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void paidRemapIsSavedAndTheConflictingCommandTakesTheFreedKey() {
        RemoteControlMappingFragment fragment = start(true);
        // tvRows is looked up by command and stateMap by key; the click is the one a user gives on
        // that cell.
        fragment.tvRows.get(KeyCommand.SEARCH).stateMap.get(KeyCode.RED).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets any work the click posted finish before the mapping is loaded back.
        EnumMap<KeyCode, KeyCommand> saved = KeyBindings.loadTvMappings(fragment.requireContext());
        assertEquals(KeyCommand.SEARCH, saved.get(KeyCode.RED));
        assertEquals(KeyCommand.TOGGLE_FAVORITE, saved.get(KeyCode.BLUE));
    }

    @Test
    public void unpaidRemapShowsThePaywallAndKeepsTheDefaults() {
        RemoteControlMappingFragment fragment = start(false);
        fragment.tvRows.get(KeyCommand.SEARCH).stateMap.get(KeyCode.RED).performClick();
        assertTrue(IptvUtils.isPremiumDialogShowing());
        // RED still holding TOGGLE_FAVORITE shows the unpaid click changed nothing.
        assertEquals(KeyCommand.TOGGLE_FAVORITE, KeyBindings.loadTvMappings(fragment.requireContext()).get(KeyCode.RED));
    }
}
