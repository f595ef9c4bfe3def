/*
 * Checks the app's holder classes and date parsers. A custom user agent containing a line break is
 * dropped for the default and removed from prefs. The search history trims input, deduplicates,
 * caps at thirty entries and persists. The guide import's progress holder follows a shared stop
 * flag, date parsing keeps the time of day and reads day-first dates, and a guide time with an
 * offset yields one instant whatever the device zone.
 */
package app.iptv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;
import androidx.test.core.app.ApplicationProvider;

import com.albevo.wave_iptv.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/** Rules of the app's merged holders: the player's user agent, search keyword history, the guide import's stop flag; dates read from the provider. */
@RunWith(RobolectricTestRunner.class)
public class HolderRulesTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void aCustomUserAgentWithALineBreakIsDroppedForTheDefault() {
        ConfigHolder config = new ConfigHolder(context);
        SharedPreferences prefs = (SharedPreferences) config.target;
        prefs.edit().putString("custom_user_agent", "MyBox/2.0").apply();
        assertEquals("MyBox/2.0", config.getUserAgent());
        prefs.edit().putString("custom_user_agent", "MyBox/2.0\r\nX-Evil: 1").apply();
        // With CR LF in the stored value the getter returns the default and also deletes the key,
        // as the next line checks.
        assertEquals("Wave-IPTV/1.0 ExoPlayer/Media3", config.getUserAgent());
        assertFalse(prefs.contains("custom_user_agent"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRepeatedKeywordMovesToTheFrontOnceAndTheHistoryKeepsThirty() {
        ObjectHolder history = new ObjectHolder(context);
        for (int i = 0; i < 32; i++) history.addSearchKeyword("film " + i);
        // The padding is trimmed, so this matches film 5 and moves it to the front instead of
        // adding a second entry.
        history.addSearchKeyword("  film 5 ");
        // A blank keyword adds nothing; the size stays thirty.
        history.addSearchKeyword("   ");
        List<String> shown = ((MutableLiveData<List<String>>) history.secondary).getValue();
        assertEquals(30, shown.size());
        assertEquals("film 5", shown.get(0));
        assertEquals(1, shown.stream().filter("film 5"::equals).count());
        // Newest first, the oldest ones cut, and so again once read back after a restart.
        List<String> expected = new java.util.ArrayList<>(List.of("film 5"));
        // The 32 entries plus the moved one leave film 5 first, then films 31 down to 2 without 5:
        // 1 + 29 = 30, so films 0 and 1 are cut.
        for (int i = 31; i >= 2; i--) if (i != 5) expected.add("film " + i);
        assertEquals(expected, shown);
        // A new holder reads back the same list, so the history survives a restart.
        assertEquals(expected, ((MutableLiveData<List<String>>) new ObjectHolder(context).secondary).getValue());
    }

    @Test
    public void theGuideImportStopsOnceItsFlagIsSet() {
        AtomicBoolean stop = new AtomicBoolean();
        ConfigHolder progress = new ConfigHolder(stop, 1);
        // isActive reads the shared flag on each call, so setting it later takes effect.
        assertTrue(progress.isActive());
        stop.set(true);
        assertFalse(progress.isActive());
    }

    @Test
    public void datesKeepTheirTimeOfDayAndDayFirstDatesTheirYear() {
        // 10:30 is 37800 seconds after midnight of the same day.
        assertEquals(10 * 3600 + 30 * 60, DateUtils.toUnixSeconds("2024-01-15 10:30:00") - DateUtils.toUnixSeconds("2024-01-15"));
        assertEquals(DateUtils.toUnixSeconds("2024-01-15"), DateUtils.toUnixSeconds("15-01-2024"));
    }

    @Test
    public void aGuideTimeWithAnOffsetIsTheSameInstantInEveryDeviceZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            // 12:00 at +0200 is 10:00 UTC, 1704448800000 ms, and the Paris default zone must not
            // shift it.
            assertEquals(1704448800000L, UpdateService.Companion.parseEpgTimestamp("20240105120000 +0200"));
        } finally {
            // Restoring the zone in finally keeps later tests in the original default.
            TimeZone.setDefault(zone);
        }
    }
}
