package state;

import androidx.media3.common.Player;

/**
 * The player a screen is playing on right now: set when the player is built, cleared (null) when
 * it is released, so work that runs later can tell whether its player is still the current one.
 */
public final class ChannelSelectionState {
    public Player player;

    public void set(Player player) {
        this.player = player;
    }
}
