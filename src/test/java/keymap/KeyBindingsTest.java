package keymap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.KeyEvent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live player reads the remote keys as the mapping screen stores them. */
@RunWith(RobolectricTestRunner.class)
public class KeyBindingsTest {
    @Test
    public void storedMappingsOverrideDefaultsAndNoneClearsAKey() {
        Context context = ApplicationProvider.getApplicationContext();
        context.getSharedPreferences("remote_control_mapping", Context.MODE_PRIVATE).edit()
                .putString("button_red", "search")
                .putString("button_green", "__none__")
                .putString("player_channel_up_long", "channel_navigator")
                .apply();
        assertEquals(KeyCommand.SEARCH, KeyBindings.keyMapFor(context).get(KeyCode.fromCode(KeyEvent.KEYCODE_PROG_RED)));
        assertFalse(KeyBindings.keyMapFor(context).containsKey(KeyCode.GREEN));
        assertEquals(KeyCommand.CHANNEL_NAVIGATOR,
                KeyBindings.actionMapFor(context).get(KeyAction.fromCode(KeyEvent.KEYCODE_CHANNEL_UP, true)));
        assertEquals(KeyCommand.NEXT_CHANNEL,
                KeyBindings.actionMapFor(context).get(KeyAction.fromCode(KeyEvent.KEYCODE_DPAD_UP, false)));
        assertEquals(KeyAction.ENTER_PRIMARY, KeyAction.fromCode(KeyEvent.KEYCODE_ENTER, false));

        KeyBindings.resetToDefaults(context);
        assertEquals(KeyCommand.TOGGLE_FAVORITE, KeyBindings.keyMapFor(context).get(KeyCode.RED));
        assertNull(KeyBindings.actionMapFor(context).get(KeyAction.CHANNEL_UP_LONG));
    }
}
