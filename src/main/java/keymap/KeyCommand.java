package keymap;

import com.myapp.wave.R;

/**
 * A command of the live TV player that a remote key can run. VideoPlayerActivity_TV.handleRemoteAction
 * dispatches on the ordinal, so the order below is the order of its branches.
 */
public enum KeyCommand {
    FAVORITES_UP_DOWN("favorites_up_down", R.string.keymap_cmd_favorites_up_down),
    CHANNEL_HISTORY("channel_history", R.string.keymap_cmd_channel_history),
    TOGGLE_FAVORITE("toggle_favorite", R.string.keymap_cmd_toggle_favorite),
    CHANNEL_NAVIGATOR("channel_navigator", R.string.keymap_cmd_channel_navigator),
    SHOW_CONTROLS("show_controls", R.string.keymap_cmd_show_controls),
    TOGGLE_EPG("toggle_epg", R.string.keymap_cmd_toggle_epg),
    PROGRAMS("programs", R.string.keymap_cmd_programs),
    PROGRAM_INFO("program_info", R.string.keymap_cmd_program_info),
    NEXT_CHANNEL("next_channel", R.string.keymap_cmd_next_channel),
    PREVIOUS_CHANNEL("previous_channel", R.string.keymap_cmd_previous_channel),
    RELATED_CHANNELS("related_channels", R.string.keymap_cmd_related_channels),
    LAST_CHANNEL("last_channel", R.string.keymap_cmd_last_channel),
    SEARCH("search", R.string.keymap_cmd_search);

    public final String id;
    public final int titleRes;

    KeyCommand(String id, int titleRes) {
        this.id = id;
        this.titleRes = titleRes;
    }

    public static KeyCommand fromId(String id) {
        for (KeyCommand command : values()) {
            if (command.id.equals(id)) return command;
        }
        return null;
    }
}
