package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import app.cloudsync.CloudSyncService;
import app.iptv.util.DeviceIdentityProvider;
import app.iptv.util.ObjectHolder;

/**
 * Premium and cloud state of this device: premium comes only from a store purchase or from a
 * remote access code that the server confirmed. Also keeps the device identity and the cloud
 * service the pairing and redeem calls go through.
 */
public final class CloudUser {

    private static volatile CloudUser instance;

    public final Context appContext;
    public final SharedPreferences sharedPreferences;
    public final DeviceIdentityProvider identityProvider;
    public final CloudSyncService syncService;
    public ObjectHolder cachedIdentity;

    public final MutableLiveData<Boolean> premiumStatus = new MutableLiveData<>(false);
    public final MutableLiveData<String> statusMessage = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
    public final MutableLiveData<Object> redeemState = new MutableLiveData<>();
    public final MutableLiveData<String> activeProductId = new MutableLiveData<>();

    private CloudUser(Context context) {
        this.appContext = context.getApplicationContext();
        this.sharedPreferences = appContext.getSharedPreferences(BillingHelper.PREFS_NAME, Context.MODE_PRIVATE);
        this.identityProvider = DeviceIdentityProvider.getInstance(appContext);
        if (CloudSyncService.instance == null) {
            CloudSyncService.instance = new CloudSyncService();
        }
        this.syncService = CloudSyncService.instance;
        premiumStatus.setValue(isPremium());
    }

    public static CloudUser getInstance(Context context) {
        if (instance == null) {
            synchronized (CloudUser.class) {
                if (instance == null) {
                    instance = new CloudUser(context);
                }
            }
        }
        return instance;
    }

    /** The id of this device, once its identity was resolved. */
    public static String getDeviceId() {
        CloudUser user = instance;
        return user != null && user.cachedIdentity != null ? (String) user.cachedIdentity.primary : null;
    }

    public String getAccessCode() {
        return sharedPreferences.getString("remotePremiumAccessCode", null);
    }

    /** The cloud account the access code belongs to, kept for offline use. */
    public String getUserId() {
        return sharedPreferences.getString("remotePremiumOwnerUid", null);
    }

    /** A purchase the store confirmed, or an access code the server confirmed. */
    public boolean isPremium() {
        boolean remoteAccess = !TextUtils.isEmpty(getAccessCode())
                && sharedPreferences.getBoolean("remotePremiumConfirmed", false);
        return BillingHelper.getInstance(appContext).hasPurchase() || remoteAccess;
    }

    /**
     * Recomputes the premium state from what is stored and, when asked, publishes it. Nothing is
     * granted here: the flag only reflects a purchase or a confirmed code.
     */
    public void updatePremiumStatus(boolean publish) {
        boolean premium = isPremium();
        if (publish) {
            premiumStatus.postValue(premium);
        }
    }

    /** Records the server's answer for the stored access code. */
    public void setRemoteAccess(String accessCode, boolean confirmed) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (confirmed) {
            editor.putString("remotePremiumAccessCode", accessCode).putBoolean("remotePremiumConfirmed", true);
        } else {
            editor.remove("remotePremiumAccessCode").putBoolean("remotePremiumConfirmed", false);
        }
        editor.apply();
        premiumStatus.postValue(isPremium());
    }

    /** The trial is offered once per install. */
    public boolean isTrialAvailable() {
        return !sharedPreferences.getBoolean("trialUsed", false);
    }

    /** The trial is a store offer: it counts, and is used up, only once the store reports it. */
    public void activateTrial() {
        BillingHelper.init(appContext);
        if (!BillingHelper.getInstance(appContext).hasPurchase()) {
            throw new IllegalStateException("le service de facturation n'a pas confirmé l'essai");
        }
        sharedPreferences.edit().putBoolean("trialUsed", true).apply();
        updatePremiumStatus(true);
    }

    /** Cloud pairing and sync need the cloud service. */
    public boolean isAvailable() {
        return syncService != null;
    }

    /** Device revocation state, shown by the subscription screen. */
    public final MutableLiveData<Boolean> revokeInProgress = new MutableLiveData<>(false);
    public final MutableLiveData<String> revokeMessage = new MutableLiveData<>();
}
