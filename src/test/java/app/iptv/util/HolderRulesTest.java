package app.iptv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.MutableLiveData;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Rules of the app's merged holders: the player's user agent, search keyword history, the guide import's stop flag. */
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
        assertEquals("Wave-IPTV/1.0 ExoPlayer/Media3", config.getUserAgent());
        assertFalse(prefs.contains("custom_user_agent"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRepeatedKeywordMovesToTheFrontOnceAndTheHistoryKeepsThirty() {
        ObjectHolder history = new ObjectHolder(context);
        for (int i = 0; i < 32; i++) history.addSearchKeyword("film " + i);
        history.addSearchKeyword("  film 5 ");
        history.addSearchKeyword("   ");
        List<String> shown = ((MutableLiveData<List<String>>) history.secondary).getValue();
        assertEquals(30, shown.size());
        assertEquals("film 5", shown.get(0));
        assertEquals(1, shown.stream().filter("film 5"::equals).count());
    }

    @Test
    public void theGuideImportStopsOnceItsFlagIsSet() {
        AtomicBoolean stop = new AtomicBoolean();
        ConfigHolder progress = new ConfigHolder(stop, 1);
        assertTrue(progress.isCancelled());
        stop.set(true);
        assertFalse(progress.isCancelled());
    }
}
