/*
 * Checks that activating the trial through CloudUser while billing reports it unpaid throws an
 * IllegalStateException carrying a message. The call must grant nothing: premium stays off and the
 * trial stays available.
 */
package app.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The trial is a store offer: while billing answers unpaid, activating it is refused and grants nothing. */
@RunWith(RobolectricTestRunner.class)
public class TrialRefusalTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    @After
    public void resetSingleton() throws Exception {
        // The singleton is cleared before and after each test, so getInstance builds a fresh
        // CloudUser and no earlier state leaks in.
        Field instance = CloudUser.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void activatingTheTrialWhileUnpaidIsRefusedAndLeavesItAvailable() {
        CloudUser user = CloudUser.getInstance(context);

        IllegalStateException refusal = assertThrows(IllegalStateException.class, user::activateTrial);
        assertFalse(refusal.getMessage().isEmpty());
        assertFalse(user.isPremium());
        assertTrue(user.isTrialAvailable());
    }
}
