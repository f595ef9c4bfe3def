/*
 * Stand-in for Google Play Billing, which no registry here serves. It reports the store as
 * reachable and answers every purchase query with "not bought", so the app always runs unpaid.
 */
package app.billing;

public final class PlayBillingStandIn {

    private boolean connected;

    public boolean connect() {
        connected = true;
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Whether the user owns the product: never, here. */
    public boolean isPurchased(String productId) {
        return false;
    }

    /** Expiry of an active subscription in ms since the epoch, or -1 when there is none. */
    public long subscriptionExpiryMillis(String productId) {
        return -1L;
    }
}
