package app.ui;

/** The live player's channel navigator controller slot; the player holds one per screen. */
public final class NavigatorController {
}
