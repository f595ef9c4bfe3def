package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.PlayBillingStandIn;

/**
 * Talks to the store for the premium purchase and mirrors what it owns into the premium
 * preferences: a purchase found sets the lifetime flag or the expiry, none clears them.
 */
public final class BillingHelper {

    public static final String PREFS_NAME = "premium_prefs";
    public static final String LIFETIME_PRODUCT = "wave_iptv_lifetime_premium";
    private static volatile BillingHelper instance;

    private final SharedPreferences prefs;
    private final PlayBillingStandIn store = new PlayBillingStandIn();

    private BillingHelper(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static BillingHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (BillingHelper.class) {
                if (instance == null) {
                    instance = new BillingHelper(context);
                }
            }
        }
        return instance;
    }

    /** Connects to the store and refreshes the purchase state. */
    public static void init(Context context) {
        getInstance(context).refreshPurchases();
    }

    public void refreshPurchases() {
        if (!store.isConnected() && !store.connect()) {
            return;
        }
        boolean lifetime = store.isPurchased(LIFETIME_PRODUCT);
        long expiry = store.subscriptionExpiryMillis(LIFETIME_PRODUCT);
        prefs.edit().putBoolean("isLifetimePremium", lifetime).putLong("subscriptionExpiryDateMillis", expiry).apply();
    }

    /** A purchase the store confirmed: lifetime, or a subscription not yet expired. */
    public boolean hasPurchase() {
        return prefs.getBoolean("isLifetimePremium", false)
                || prefs.getLong("subscriptionExpiryDateMillis", -1L) > System.currentTimeMillis();
    }
}
