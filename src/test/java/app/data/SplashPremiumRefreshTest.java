/*
 * Checks that the splash's refresh step, task 6, leaves premium off when no access code is stored,
 * and withdraws a stored code that the service refuses. Shared singletons and the database are
 * wiped before and after the test, so each run starts as a fresh install. The refresh runs
 * directly on a built SplashActivity, and its main-thread results are delivered by idling the
 * Robolectric looper.
 */
package app.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.ui.SplashTask;

import com.albevo.wave_iptv.AppDatabase;
import com.albevo.wave_iptv.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The splash's premium/access refresh (SplashTask 6) grants nothing: no code, or a code the service refuses. */
@RunWith(RobolectricTestRunner.class)
public class SplashPremiumRefreshTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    @After
    public void resetSingletons() throws Exception {
        // The database, session and cloud-user singletons are cleared by reflection and the
        // database file is deleted; otherwise a cached instance would carry state from one run
        // into the next.
        Field db = AppDatabase.class.getDeclaredField("INSTANCE");
        db.setAccessible(true);
        AppDatabase open = (AppDatabase) db.get(null);
        if (open != null) open.close();
        db.set(null, null);
        for (Class<?> type : new Class<?>[]{SessionManager2.class, CloudUser.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context.deleteDatabase("iptv_database");
    }

    @Test
    public void theRefreshGrantsNothingAndAStoredCodeTheServiceRefusesIsWithdrawn() throws Exception {
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tv_recommendation_shown", true).apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        CloudUser user = CloudUser.getInstance(context);

        new SplashTask(splash, 6).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(user.premiumStatus.getValue());
        assertTrue(user.cachedIdentity != null && CloudUser.getDeviceId() != null);

        SharedPreferences prefs = context.getSharedPreferences(BillingHelper.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("remotePremiumAccessCode", "WAVE-1234").putBoolean("remotePremiumConfirmed", true).apply();
        // Writing the code and the confirmed flag into the billing prefs is enough for isPremium
        // to report true, so it is the second refresh that takes premium away.
        assertTrue(user.isPremium());
        new SplashTask(splash, 6).run();
        long deadline = System.currentTimeMillis() + 5_000;
        // The refusal arrives asynchronously, so the loop idles the main looper every 20 ms for up
        // to five seconds until premium drops.
        while (user.isPremium() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(user.isPremium());
        assertNull(user.getAccessCode());
        assertFalse(user.premiumStatus.getValue());
    }
}
