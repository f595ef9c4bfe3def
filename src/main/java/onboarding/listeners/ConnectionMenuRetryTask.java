/*
 * Runs deferred work for the QR code connection's Firebase retry on the fragment held as the
 * ConfigHolder's target. That target must be a ConnectionMenuSlideFragment, or the cast fails.
 */
package onboarding.listeners;

import android.util.Log;
import android.widget.TextView;

import com.albevo.wave_iptv.onboarding.slides.ConnectionMenuSlideFragment;

import app.iptv.util.ConfigHolder;

public final class ConnectionMenuRetryTask implements Runnable {
    public final int mode;
    public final ConfigHolder holder;

    public ConnectionMenuRetryTask(ConfigHolder holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ConfigHolder configHolder = this.holder;
                Log.d("ConnectionMenuSlideFragment", "[QR CODE] Executing Firebase retry...");
                ConnectionMenuSlideFragment menu = (ConnectionMenuSlideFragment) configHolder.target;
                // Firebase is initialized again before listening restarts.
                menu.initializeFirebase();
                menu.startListening();
                return;
            }

            default: {
                ConnectionMenuSlideFragment menu = (ConnectionMenuSlideFragment) this.holder.target;
                // Shows the current retry count out of a fixed 3; for example, a count of 2 gives
                // "Reconnexion... (2/3)". Nothing is shown when the status view is null.
                TextView statusText = menu.qrStatusText;
                if (statusText != null) {
                    statusText.setText("Reconnexion... (" + menu.firebaseRetryCount + "/3)");
                }
            }
        }
    }
}
