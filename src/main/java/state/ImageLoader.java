package state;

import java.util.HashSet;
import java.util.Set;

/**
 * The VOD player's record of the players it has started (its stateTracker): a released player is
 * unregistered, and the record is reset before each new stream.
 */
public final class ImageLoader {
    public final Set<Object> players = new HashSet<>();

    public void reset() {
        players.clear();
    }

    public void unregister(Object player) {
        players.remove(player);
    }
}
