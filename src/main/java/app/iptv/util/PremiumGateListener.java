package app.iptv.util;

/**
 * What a premium-gated action does once the gate has answered: granted runs the action, denied
 * follows a paywall the user left without premium, and closed follows the paywall dialog closing.
 */
public interface PremiumGateListener {
    void onAccessGranted();

    void onAccessDenied();

    /** The paywall dialog or overlay went away; most actions have nothing to do then. */
    default void onDialogClosed() {
    }
}
