package com.albevo.wave_iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import app.data.BillingHelper;
import app.iptv.util.IptvUtils;
import app.iptv.util.PremiumGateListener;

import com.myapp.wave.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** A premium-gated action shows the paywall while unpaid and opens once paid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {

    static final class Recorder implements PremiumGateListener {
        int granted;
        int denied;
        int closed;

        @Override
        public void onAccessGranted() {
            granted++;
        }

        @Override
        public void onAccessDenied() {
            denied++;
        }

        @Override
        public void onDialogClosed() {
            closed++;
        }
    }

    @Before
    @After
    public void reset() throws Exception {
        IptvUtils.dismissPremiumDialog();
        storePaid(null, false);
        Field field = BillingHelper.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The store's answer for a paid lifetime purchase, stored by the test alone. */
    public static void storePaid(Context context, boolean paid) {
        if (context != null) {
            context.getSharedPreferences(BillingHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isLifetimePremium", paid).commit();
        }
    }

    private Activity activity() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        return activity;
    }

    @Test
    public void unpaidGateShowsThePaywallAndItsCloseButtonClosesIt() {
        Activity activity = activity();
        BillingHelper.init(activity);
        Recorder gate = new Recorder();
        IptvUtils.showPremiumSectionPaywall(activity, activity.getString(R.string.favoris), gate);
        Dialog paywall = IptvUtils.premiumDialog;
        assertTrue(paywall != null && paywall.isShowing());
        assertEquals(0, gate.granted);
        assertEquals(1, gate.denied);

        ((androidx.appcompat.app.AlertDialog) paywall).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paywall.isShowing());
        assertNull(IptvUtils.premiumDialog);
        assertEquals(1, gate.closed);
    }

    @Test
    public void paidGateOpensTheAction() throws Exception {
        Activity activity = activity();
        storePaid(activity, true);
        Recorder gate = new Recorder();
        IptvUtils.showPremiumSectionPaywall(activity, activity.getString(R.string.favoris), gate);
        assertEquals(1, gate.granted);
        assertEquals(0, gate.denied);
        assertNull(IptvUtils.premiumDialog);
    }
}
