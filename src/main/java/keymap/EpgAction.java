package keymap;

/** An action of the programme guide that a remote colour key can run. */
public enum EpgAction {
    ADD_CHANNEL_TO_FAVORITES("add_channel_to_favorites"),
    SHOW_PROGRAM_DETAILS("show_program_details"),
    EXIT_APPLICATION("exit_application"),
    ADD_TO_CUSTOM_GROUP("add_to_custom_group");

    public final String id;

    EpgAction(String id) {
        this.id = id;
    }

    public static EpgAction fromId(String id) {
        for (EpgAction action : values()) {
            if (action.id.equals(id)) return action;
        }
        return null;
    }
}
