package data;

import android.content.SharedPreferences;

import app.data.CloudUser;
import app.data.RedeemState;
import app.iptv.util.ObjectHolder;

/**
 * Answer of the redeem call. A refusal counts one more failure (six lock the next attempts for a
 * minute) and publishes the error; an accepted code is stored as this device's access code, with
 * the owning account, and the failures are forgotten.
 */
public final class RedeemCallback implements ResultCallback {
    public final CloudUser repository;
    public final ObjectHolder identity;
    public final String code;
    public final int kind;

    public RedeemCallback(CloudUser repository, ObjectHolder identity, String code, int kind) {
        this.repository = repository;
        this.identity = identity;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result) {
        ObjectHolder answer = (ObjectHolder) result;
        SharedPreferences prefs = repository.sharedPreferences;
        if (answer.secondary != null) {
            prefs.edit().putInt("fireRedeemFailureCount", prefs.getInt("fireRedeemFailureCount", 0) + 1).apply();
            repository.redeemState.postValue(new RedeemState(4, (ObjectHolder) answer.secondary));
            return;
        }
        Object owner = answer.primary instanceof java.util.Map ? ((java.util.Map<?, ?>) answer.primary).get("uid") : null;
        SharedPreferences.Editor editor = prefs.edit().putInt("fireRedeemFailureCount", 0);
        if (owner != null) {
            editor.putString("remotePremiumOwnerUid", String.valueOf(owner));
        }
        editor.apply();
        repository.setRemoteAccess(code, true);
        repository.redeemState.postValue(new RedeemState(3, null));
    }
}
