package app.ui2;

import app.ui.PositionCallback;

/**
 * The VOD player's display settings: its host (window and video surface, under both names the
 * player reads) and the auto-resolution switch, read at creation and changed from the menu.
 */
public final class PlayerSettings {
    public final PositionCallback activity;
    public final PositionCallback playerView;
    public boolean autoResolutionEnabled;
    public boolean autoResolution;

    public PlayerSettings(PositionCallback host) {
        this.activity = host;
        this.playerView = host;
    }
}
