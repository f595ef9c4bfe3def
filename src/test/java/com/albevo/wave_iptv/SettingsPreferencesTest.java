/*
 * Drives the preferences fragment inside a bare AppCompat activity and checks that the user agent
 * and stream format it saves are the values ConfigHolder and IptvUtils read back. A user without
 * the lifetime purchase gets the paywall instead, and nothing is saved. Each test goes through
 * start, which writes the purchase flag before the fragment is added. The shared reset runs before
 * and after every test, so the premium dialog and the static singletons from one test do not carry
 * into the next.
 */
package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.data.BillingHelper;
import app.data.CloudUser;
import app.iptv.util.ConfigHolder;
import app.iptv.util.IptvUtils;
import com.myapp.wave.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The preferences screen saves its choices where the code that uses them reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPreferencesTest {
    /**
     * Runs both before and after each test, so a test starts clean even if the previous one failed
     * midway.
     */
    @Before
    @After
    public void reset() throws Exception {
        IptvUtils.dismissPremiumDialog();
        ConfigHolder.instance = null;
        // BillingHelper and CloudUser instances are cleared by reflection with setAccessible,
        // which lets the test write the field even where normal access would not allow it.
        for (Class<?> c : new Class<?>[] {BillingHelper.class, CloudUser.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Returns a fragment that is already attached to a set-up activity; commit writes the purchase
     * flag synchronously before the fragment is created.
     */
    private PreferencesFragment start(boolean paid) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // The store's answer for a paid lifetime purchase, set by the test alone.
        activity.getSharedPreferences(BillingHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isLifetimePremium", paid).commit();
        PreferencesFragment fragment = new PreferencesFragment();
        // commitNow runs the transaction at once, so requireView works on return; idling the main
        // looper then runs any work the fragment posted while starting.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void userAgentAndStreamFormatAreSavedAndReadBack() {
        PreferencesFragment fragment = start(true);
        Context context = fragment.requireContext();
        String defaultAgent = ConfigHolder.getInstance(context).getUserAgent();
        EditText field = fragment.requireView().findViewById(R.id.etCustomUserAgent);
        TextView current = fragment.requireView().findViewById(R.id.tvCurrentUserAgent);

        // A value containing a carriage return and line feed must not be stored: the agent read
        // back must still be the default captured at the start.
        field.setText("Agent/1.0\r\nX-Injected: 1");
        fragment.requireView().findViewById(R.id.btnSaveUserAgent).performClick();
        assertEquals(defaultAgent, ConfigHolder.getInstance(context).getUserAgent());

        // A plain value must be both stored in ConfigHolder and shown in the current-agent label.
        field.setText("MyAgent/2.0");
        fragment.requireView().findViewById(R.id.btnSaveUserAgent).performClick();
        assertEquals("MyAgent/2.0", ConfigHolder.getInstance(context).getUserAgent());
        assertEquals("MyAgent/2.0", current.getText().toString());

        // The format row opens a list dialog; picking position 1 must store "hls", and idling lets
        // the click handler finish before the preference is read.
        fragment.requireView().findViewById(R.id.layoutStreamFormat).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hls", IptvUtils.getStreamDeliveryFormat(context));
    }

    @Test
    public void unpaidUserAgentSaveShowsThePaywall() {
        // With the flag false, the save click must raise the premium dialog and leave the agent at
        // its default.
        PreferencesFragment fragment = start(false);
        String defaultAgent = ConfigHolder.getInstance(fragment.requireContext()).getUserAgent();
        ((EditText) fragment.requireView().findViewById(R.id.etCustomUserAgent)).setText("MyAgent/2.0");
        fragment.requireView().findViewById(R.id.btnSaveUserAgent).performClick();
        assertTrue(IptvUtils.isPremiumDialogShowing());
        assertEquals(defaultAgent, ConfigHolder.getInstance(fragment.requireContext()).getUserAgent());
    }
}
