/*
 * Lists each remappable player key press as a constant pairing a stored id, an Android key code, a
 * tap or long-press flag and a label. fromCode turns an incoming key event into a constant, and
 * fromId turns a stored id back into one; both return null when nothing matches. Both lookups
 * return the first match in declaration order, so each key code and flag pair and each id must
 * appear only once.
 */
package keymap;

import android.view.KeyEvent;

import com.myapp.wave.R;

/**
 * A press of a player key (d-pad, channel up/down, OK), as a tap or as a long press, that the
 * live player maps to a command.
 */
public enum KeyAction {
    DPAD_UP("dpad_up", KeyEvent.KEYCODE_DPAD_UP, false, R.string.keymap_action_dpad_up),
    DPAD_UP_LONG("dpad_up_long", KeyEvent.KEYCODE_DPAD_UP, true, R.string.keymap_action_dpad_up_long),
    DPAD_DOWN("dpad_down", KeyEvent.KEYCODE_DPAD_DOWN, false, R.string.keymap_action_dpad_down),
    DPAD_DOWN_LONG("dpad_down_long", KeyEvent.KEYCODE_DPAD_DOWN, true, R.string.keymap_action_dpad_down_long),
    DPAD_LEFT("dpad_left", KeyEvent.KEYCODE_DPAD_LEFT, false, R.string.keymap_action_dpad_left),
    DPAD_LEFT_LONG("dpad_left_long", KeyEvent.KEYCODE_DPAD_LEFT, true, R.string.keymap_action_dpad_left_long),
    DPAD_RIGHT("dpad_right", KeyEvent.KEYCODE_DPAD_RIGHT, false, R.string.keymap_action_dpad_right),
    DPAD_RIGHT_LONG("dpad_right_long", KeyEvent.KEYCODE_DPAD_RIGHT, true, R.string.keymap_action_dpad_right_long),
    CHANNEL_UP("channel_up", KeyEvent.KEYCODE_CHANNEL_UP, false, R.string.keymap_action_channel_up),
    CHANNEL_UP_LONG("channel_up_long", KeyEvent.KEYCODE_CHANNEL_UP, true, R.string.keymap_action_channel_up_long),
    CHANNEL_DOWN("channel_down", KeyEvent.KEYCODE_CHANNEL_DOWN, false, R.string.keymap_action_channel_down),
    CHANNEL_DOWN_LONG("channel_down_long", KeyEvent.KEYCODE_CHANNEL_DOWN, true, R.string.keymap_action_channel_down_long),
    ENTER_PRIMARY("enter", KeyEvent.KEYCODE_DPAD_CENTER, false, R.string.keymap_action_enter),
    /**
     * The two centre-key constants use the ids "enter" and "enter_long", which differ from their
     * constant names; stored bindings go by the id.
     */
    ENTER_SECONDARY("enter_long", KeyEvent.KEYCODE_DPAD_CENTER, true, R.string.keymap_action_enter_long);

    /**
     * The id is the suffix of the "player_" preference key in KeyBindings, so changing it leaves
     * saved bindings unread.
     */
    public final String id;
    public final int keyCode;
    public final boolean longPress;
    public final int labelRes;

    KeyAction(String id, int keyCode, boolean longPress, int labelRes) {
        this.id = id;
        this.keyCode = keyCode;
        this.longPress = longPress;
        this.labelRes = labelRes;
    }

    /** The tap or long-press action of a key; ENTER (66) counts as the d-pad centre. */
    public static KeyAction fromCode(int keyCode, boolean longPress) {
        // ENTER with longPress true becomes DPAD_CENTER and matches ENTER_SECONDARY; a key not
        // listed, such as BACK, gives null.
        int code = keyCode == KeyEvent.KEYCODE_ENTER ? KeyEvent.KEYCODE_DPAD_CENTER : keyCode;
        for (KeyAction action : values()) {
            if (action.keyCode == code && action.longPress == longPress) return action;
        }
        return null;
    }

    public static KeyAction fromId(String id) {
        for (KeyAction action : values()) {
            if (action.id.equals(id)) return action;
        }
        return null;
    }
}
