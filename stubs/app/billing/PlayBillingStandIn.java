/*
 * Stand-in for Google Play Billing, which no registry here serves. It reports the store as
 * reachable and answers every purchase query with "not bought", so the app always runs unpaid.
 * The one exception: a test may set {@code purchased} (by reflection, from test code alone) to
 * check what a paid purchase opens; no app code sets it.
 */
package app.billing;

public final class PlayBillingStandIn {

    private boolean connected;
    private static boolean purchased;

    public boolean connect() {
        connected = true;
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Whether the user owns the product: never, here, unless a test said so. */
    public boolean isPurchased(String productId) {
        return purchased;
    }

    /** Expiry of an active subscription in ms since the epoch, or -1 when there is none. */
    public long subscriptionExpiryMillis(String productId) {
        return -1L;
    }
}
