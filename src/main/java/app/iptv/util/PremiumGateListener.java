package app.iptv.util;

/** Outcome of a premium gate: the feature may open, or the user is not premium. */
public interface PremiumGateListener {
    void onAccessGranted();

    void onAccessDenied();
}
