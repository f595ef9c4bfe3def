/*
 * Checks that guide timestamps are rewritten to UTC while unparseable input passes through
 * unchanged. It also checks that the update guard admits one holder at a time and is released only
 * by the mode that holds it.
 */
package app.iptv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class UtilRulesTest {

    @After
    public void release() {
        // The guard is static, so it is reset to NONE after each test.
        UpdateStateGuard.updateState.set(UpdateMode.NONE);
    }

    @Test
    public void guideTimestampsAreMovedToUtc() {
        assertEquals("20240105100000 +0000", EpgTimeUtils.normalizeTimestamp("20240105120000 +0200"));
        // Adding 5:30 to 20:30 gives 02:00 on the next day.
        assertEquals("20240106020000 +0000", EpgTimeUtils.normalizeTimestamp("20240105203000 -05:30"));
        assertEquals("20240105120000 +0000", EpgTimeUtils.normalizeTimestamp("20240105120000Z"));
        assertEquals("20240105120000", EpgTimeUtils.normalizeTimestamp(" 20240105120000 "));
        assertEquals("not a date", EpgTimeUtils.normalizeTimestamp("not a date"));
    }

    @Test
    public void onlyOneUpdateHoldsTheGuardAndOnlyItsHolderFreesIt() {
        assertFalse(UpdateStateGuard.tryAcquire(UpdateMode.NONE));
        assertTrue(UpdateStateGuard.tryAcquire(UpdateMode.AUTO));
        assertFalse(UpdateStateGuard.tryAcquire(UpdateMode.MANUAL));
        // MANUAL does not hold the guard, so this reset leaves AUTO in place.
        UpdateStateGuard.resetState(UpdateMode.MANUAL);
        assertFalse(UpdateStateGuard.tryAcquire(UpdateMode.MANUAL));
        UpdateStateGuard.resetState(UpdateMode.AUTO);
        assertTrue(UpdateStateGuard.tryAcquire(UpdateMode.MANUAL));
    }
}
