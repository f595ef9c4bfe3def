package ui;

/** The player's control set, as the VOD player declares it; the player keeps no instance. */
public final class PlayerControls {
}
