package db;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.albevo.wave_iptv.SettingsActivity;

import app.UpdateBinder;

/**
 * SettingsActivity's connection to UpdateService (kind 1): on connect it keeps the service, hands it
 * the active playlist's Xtream client and merges the update state into the screens; on disconnect it
 * forgets the service. Written from its caller; waits for SettingsActivity.
 */
public final class ServiceConnectionHandler implements ServiceConnection {
    public final SettingsActivity activity;
    public final int kind;

    public ServiceConnectionHandler(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (!(binder instanceof UpdateBinder)) return;
        activity.updateService = ((UpdateBinder) binder).getService();
        activity.serviceBound = true;
        if (activity.filter != null) {
            activity.updateService.apiClient = activity.filter;
        }
        activity.syncUpdateState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.updateService = null;
        activity.serviceBound = false;
    }
}
