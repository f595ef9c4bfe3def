/*
 * Keeps one LocalBroadcastManager per process behind a lazily built singleton. Screens and
 * services that register, unregister and send through it therefore all share the same manager.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** In-process broadcasts between the app's screens and services, through LocalBroadcastManager. */
public final class BroadcastHelper {

    /**
     * The field is volatile for the double-checked locking below, so another thread never sees a
     * half-built instance.
     */
    private static volatile BroadcastHelper instance;
    private final LocalBroadcastManager manager;

    private BroadcastHelper(Context context) {
        // The application context is kept rather than the caller's, so the singleton holds no
        // Activity. Only the first caller's context is used.
        this.manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static BroadcastHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (BroadcastHelper.class) {
                // This second check inside the lock stops two threads that both passed the first
                // check from each building an instance.
                if (instance == null) {
                    instance = new BroadcastHelper(context);
                }
            }
        }
        return instance;
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }

    /**
     * This is an alias of sendBroadcast with the same result: true when at least one registered
     * receiver matched the intent.
     */
    public boolean send(Intent intent) {
        return sendBroadcast(intent);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }
}
