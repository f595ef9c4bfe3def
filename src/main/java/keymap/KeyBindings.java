package keymap;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.EnumMap;

/**
 * The remote key mappings, stored in the prefs "remote_control_mapping" by the key mapping screen:
 * "button_<KeyCode.id>" (TV player), "epg_button_<KeyCode.id>" (guide) and "player_<KeyAction.id>",
 * each holding the target's id or "__none__". A key never written keeps its default.
 */
public final class KeyBindings {
    public static final String PREFS = "remote_control_mapping";
    public static final String NONE = "__none__";

    private KeyBindings() {
    }

    public static EnumMap<KeyCode, KeyCommand> defaultTvMappings() {
        EnumMap<KeyCode, KeyCommand> map = new EnumMap<>(KeyCode.class);
        map.put(KeyCode.RED, KeyCommand.TOGGLE_FAVORITE);
        map.put(KeyCode.GREEN, KeyCommand.CHANNEL_NAVIGATOR);
        map.put(KeyCode.YELLOW, KeyCommand.TOGGLE_EPG);
        map.put(KeyCode.BLUE, KeyCommand.SEARCH);
        return map;
    }

    public static EnumMap<KeyCode, EpgAction> defaultEpgMappings() {
        EnumMap<KeyCode, EpgAction> map = new EnumMap<>(KeyCode.class);
        map.put(KeyCode.RED, EpgAction.ADD_CHANNEL_TO_FAVORITES);
        map.put(KeyCode.GREEN, EpgAction.SHOW_PROGRAM_DETAILS);
        map.put(KeyCode.YELLOW, EpgAction.ADD_TO_CUSTOM_GROUP);
        map.put(KeyCode.BLUE, EpgAction.EXIT_APPLICATION);
        return map;
    }

    public static EnumMap<KeyAction, KeyCommand> defaultPlayerMappings() {
        EnumMap<KeyAction, KeyCommand> map = new EnumMap<>(KeyAction.class);
        map.put(KeyAction.ENTER_PRIMARY, KeyCommand.SHOW_CONTROLS);
        map.put(KeyAction.ENTER_SECONDARY, KeyCommand.CHANNEL_NAVIGATOR);
        // A D-pad tap acts only through a binding (the player's key handling skips its defaults
        // for an unbound tap); the channel keys zap unbound.
        map.put(KeyAction.DPAD_UP, KeyCommand.NEXT_CHANNEL);
        map.put(KeyAction.DPAD_DOWN, KeyCommand.PREVIOUS_CHANNEL);
        map.put(KeyAction.DPAD_LEFT, KeyCommand.PROGRAM_INFO);
        map.put(KeyAction.DPAD_RIGHT, KeyCommand.PROGRAMS);
        return map;
    }

    public static synchronized EnumMap<KeyCode, KeyCommand> loadTvMappings(Context context) {
        SharedPreferences prefs = prefs(context);
        EnumMap<KeyCode, KeyCommand> map = defaultTvMappings();
        for (KeyCode code : KeyCode.values()) {
            String value = prefs.getString("button_" + code.id, null);
            if (value == null) continue;
            KeyCommand command = KeyCommand.fromId(value);
            if (command != null) map.put(code, command); else map.remove(code);
        }
        return map;
    }

    public static synchronized EnumMap<KeyCode, EpgAction> loadEpgMappings(Context context) {
        SharedPreferences prefs = prefs(context);
        EnumMap<KeyCode, EpgAction> map = defaultEpgMappings();
        for (KeyCode code : KeyCode.values()) {
            String value = prefs.getString("epg_button_" + code.id, null);
            if (value == null) continue;
            EpgAction action = EpgAction.fromId(value);
            if (action != null) map.put(code, action); else map.remove(code);
        }
        return map;
    }

    public static synchronized EnumMap<KeyAction, KeyCommand> loadPlayerMappings(Context context) {
        SharedPreferences prefs = prefs(context);
        EnumMap<KeyAction, KeyCommand> map = defaultPlayerMappings();
        for (KeyAction action : KeyAction.values()) {
            String value = prefs.getString("player_" + action.id, null);
            if (value == null) continue;
            KeyCommand command = KeyCommand.fromId(value);
            if (command != null) map.put(action, command); else map.remove(action);
        }
        return map;
    }

    /** The colour-key map the live player reads. */
    public static EnumMap<KeyCode, KeyCommand> keyMapFor(Context context) {
        return loadTvMappings(context);
    }

    /** The player-key map the live player reads. */
    public static EnumMap<KeyAction, KeyCommand> actionMapFor(Context context) {
        return loadPlayerMappings(context);
    }

    public static EnumMap<KeyAction, KeyCommand> forActivity(Context activity) {
        return loadPlayerMappings(activity);
    }

    /** Drops every stored mapping, so each key falls back to its default. */
    public static synchronized void resetToDefaults(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
