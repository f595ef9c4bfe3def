/*
 * Describes the four mappable colour keys, each with a stored id, its Android key code, a label
 * and a swatch colour. fromCode resolves a key event and fromId a stored id, each returning null
 * for anything else.
 */
package keymap;

import android.view.KeyEvent;

import com.myapp.wave.R;

/** A remote colour key that can be mapped, with its label and the colour of its swatch. */
public enum KeyCode {
    RED("red", KeyEvent.KEYCODE_PROG_RED, R.string.keymap_key_red, R.color.keymap_red),
    GREEN("green", KeyEvent.KEYCODE_PROG_GREEN, R.string.keymap_key_green, R.color.keymap_green),
    YELLOW("yellow", KeyEvent.KEYCODE_PROG_YELLOW, R.string.keymap_key_yellow, R.color.keymap_yellow),
    BLUE("blue", KeyEvent.KEYCODE_PROG_BLUE, R.string.keymap_key_blue, R.color.keymap_blue);

    /**
     * The id forms the "button_" and "epg_button_" preference keys, so changing it leaves saved
     * mappings unread.
     */
    public final String id;
    public final int keyCode;
    public final int labelRes;
    public final int colorRes;

    KeyCode(String id, int keyCode, int labelRes, int colorRes) {
        this.id = id;
        this.keyCode = keyCode;
        this.labelRes = labelRes;
        this.colorRes = colorRes;
    }

    /**
     * Returns null for every non-colour key, such as a d-pad press.
     */
    public static KeyCode fromCode(int keyCode) {
        for (KeyCode code : values()) {
            if (code.keyCode == keyCode) return code;
        }
        return null;
    }

    public static KeyCode fromId(String id) {
        for (KeyCode code : values()) {
            if (code.id.equals(id)) return code;
        }
        return null;
    }
}
