/*
 * Exercises the premium screens while nothing is paid: code redemption on the subscription screen
 * with its lock after repeated refusals, the revoke refusal, the trial slides up to a failed
 * start, and the paywall dialog and panel overlay that open those screens. Each test runs between
 * two resets of the shared premium state, and asynchronous work is waited for by idling the main
 * looper.
 */
package com.albevo.wave_iptv.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import app.data.BillingHelper;
import app.data.CloudUser;
import app.iptv.util.IptvUtils;
import app.iptv.util.PremiumGateListener;

import com.myapp.wave.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** The subscription screen, the trial presentation and the paywall's ways to them, all unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumScreensTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Runs before and after each test. It closes any premium dialog left open and uses reflection
     * to set the static instance field of CloudUser and BillingHelper to null, so a singleton
     * built in one test is not seen by the next.
     */
    @Before
    @After
    public void reset() throws Exception {
        IptvUtils.dismissPremiumDialog();
        for (Class<?> type : new Class<?>[] {CloudUser.class, BillingHelper.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Polls for up to 10 seconds, idling the main looper and sleeping 20 ms between checks, then
     * asserts the condition once more so a timeout fails with the given label.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void subscriptionShowsFreeRefusesCodesLocksAfterSixFailuresAndReportsTheRevokeRefusal() throws Exception {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        assertEquals(activity.getString(R.string.ui_formule_gratuite), activity.statusHeader.getText().toString());

        // Six refused attempts with a spaced, hyphenated, lower-case code. Each one waits until
        // the not-found status shows and loading has ended, so the attempts never overlap.
        for (int attempt = 1; attempt <= 6; attempt++) {
            activity.fireCodeInput.setText(" ab-12 cd ");
            activity.fireRedeemButton.performClick();
            await("refusal " + attempt, () -> activity.getString(R.string.fire_redeem_status_error_not_found)
                    .equals(activity.fireRedeemStatus.getText().toString()) && !activity.isLoading);
            // Without this clear, the next wait would pass at once on the previous refusal's text.
            activity.fireRedeemStatus.setText("");
        }
        // A seventh attempt, even with a tidy code, gets the cooldown message after a single
        // looper idle, and premium stays off.
        activity.fireCodeInput.setText("AB12CD");
        activity.fireRedeemButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.fire_redeem_status_error_cooldown), activity.fireRedeemStatus.getText().toString());
        assertFalse(CloudUser.getInstance(app).isPremium());

        activity.fireRevokeButton.performClick();
        // Revoking first asks for confirmation in an AppCompat dialog, and pressing its positive
        // button leads to the unavailable-device toast.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.fire_revoke_device_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialSlidesPageToTheLastWhereTheTrialCannotStart() {
        PremiumTrialPresentationActivity activity = Robolectric.buildActivity(PremiumTrialPresentationActivity.class).setup().get();
        // Two clicks from the first slide reach index 2, the last slide, where the button label
        // turns into the trial start text.
        activity.nextButton.performClick();
        activity.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.currentPage);
        assertEquals(activity.getString(R.string.trial_start_button), activity.nextButton.getText().toString());

        // A third click tries to start the trial. It fails with an error toast, the screen stays
        // open, and the user is neither premium nor out of trial.
        activity.nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Erreur lors de l'activation du test"));
        assertFalse(activity.isFinishing());
        assertFalse(CloudUser.getInstance(app).isPremium());
        assertTrue(CloudUser.getInstance(app).isTrialAvailable());

        activity.cancelButton.performClick();
        android.app.Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePaywallOpensTheSubscriptionScreenAndTheTrialAndThePanelOverlayOffersThemToo() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The androidx AlertDialog used by the paywall needs an AppCompat theme on its context.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // This gate fails the test if access is ever granted, and it ignores denial.
        PremiumGateListener gate = new PremiumGateListener() {
            @Override public void onAccessGranted() { throw new AssertionError("granted while unpaid"); }
            @Override public void onAccessDenied() { }
        };
        // The paywall's neutral button, clicked next, starts SubscriptionActivity.
        IptvUtils.showPremiumSectionPaywall(activity, activity.getString(R.string.favoris), gate);
        ((androidx.appcompat.app.AlertDialog) IptvUtils.premiumDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), opened.getComponent().getClassName());

        // The overlay's child at index 2 opens the trial presentation. Clicking it also removes
        // the overlay and leaves the content view visible.
        IptvUtils.showIntegratedPremiumOverlay(activity, activity.getString(R.string.premium_side_panel_information), gate);
        assertTrue(IptvUtils.hasPremiumOverlay());
        ((android.view.ViewGroup) IptvUtils.premiumOverlay).getChildAt(2).performClick();
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumTrialPresentationActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(IptvUtils.hasPremiumOverlay());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.content).getVisibility());

        // The billing stand-in answers paid, set by the test alone: the panel opens at once.
        com.albevo.wave_iptv.PremiumGateTest.storePaid(activity, true);
        com.albevo.wave_iptv.PremiumGateTest.storePaid(null, false);
        // A one-element array lets the anonymous listener record the grant. The grant is checked
        // right after the call, so it must happen synchronously and without any overlay being
        // added.
        boolean[] granted = {false};
        IptvUtils.showIntegratedPremiumOverlay(activity, "x", new PremiumGateListener() {
            @Override public void onAccessGranted() { granted[0] = true; }
            @Override public void onAccessDenied() { }
        });
        assertTrue(granted[0]);
        assertFalse(IptvUtils.hasPremiumOverlay());
    }
}
