package app.common;

import app.ui.ChannelProgramState;

import java.util.function.Function;

/**
 * The guide key of a favourites row, for the live player's favourites panel: its channel's XMLTV
 * id. Kind 3 serves the first programme load, kind 1 the refresh; both read the same key.
 */
public final class KeyMapper implements Function<Object, String> {
    public final int kind;

    public KeyMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public String apply(Object row) {
        ChannelProgramState state = (ChannelProgramState) row;
        return state != null && state.channel != null ? state.channel.tvgId : null;
    }
}
