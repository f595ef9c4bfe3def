package app.data;

import android.util.Log;

import app.cloudsync.PairingError;
import app.iptv.util.ObjectHolder;

import data.ResultCallback;

import java.util.Map;

/**
 * Answer of the cloud service for the access code this device holds (kind 1, at start-up): an
 * "active" status confirms the remote premium, a refusal withdraws it, a failure to reach the
 * service leaves the stored state as it was.
 */
public final class AccessCodeCallback implements ResultCallback {
    public final CloudUser cloudUser;
    public final ObjectHolder identity;
    public final String accessCode;
    public final int kind;

    public AccessCodeCallback(CloudUser cloudUser, ObjectHolder identity, String accessCode, int kind) {
        this.cloudUser = cloudUser;
        this.identity = identity;
        this.accessCode = accessCode;
        this.kind = kind;
    }

    @Override
    public void onResult(Object result) {
        ObjectHolder holder = (ObjectHolder) result;
        Object payload = holder.primary;
        Object error = holder.secondary;
        String status = null;
        if (payload instanceof app.cloudsync.DeviceAccessStatus) {
            Object data = ((app.cloudsync.DeviceAccessStatus) payload).data;
            if (data instanceof Map) {
                status = String.valueOf(((Map) data).get("status"));
            }
        }
        if ("active".equals(status)) {
            cloudUser.setRemoteAccess(accessCode, true);
        } else if (error == PairingError.NOT_FOUND || error == PairingError.PERMISSION_DENIED || error == PairingError.EXPIRED || status != null) {
            Log.w("CloudUser", "Access code refused (" + error + ", status=" + status + ")");
            cloudUser.setRemoteAccess(accessCode, false);
        } else {
            cloudUser.updatePremiumStatus(true);
        }
    }
}
