/*
 * Builds an XtreamClient for FilmsActivity from the stored server, user and password, then calls
 * onClientReady. Kind 0 always does both steps. Any other kind first returns without doing
 * anything when the activity is finishing or destroyed.
 */
package app.ui;

import android.view.animation.DecelerateInterpolator;

import api.XtreamClient;
import com.albevo.wave_iptv.FilmsActivity;

/**
 * Creates the API client from server URL, user and password and then notifies the activity.
 * A failed creation leaves the client null. Kind 1 does nothing once the activity is finishing
 * or destroyed.
 */
public final class FilmsTask implements Runnable {

    public final int kind;
    public final FilmsActivity activity;
    public final String name;
    public final String url;
    public final String category;

    public FilmsTask(FilmsActivity activity, String name, String url, String category, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.name = name;
        this.url = url;
        this.category = category;
    }

    @Override
    public final void run() {
        // Fields are read by position: name holds the server, url the user and category the
        // password, matching the XtreamClient argument order.
        FilmsActivity act = activity;
        String pass = category;
        String user = url;
        String server = name;
        switch (kind) {
            case 0: {
                DecelerateInterpolator interpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                try {
                    // A constructor failure stores null instead of throwing, and onClientReady is
                    // still called, so it runs with either a client or null.
                    act.xtreamClient = new XtreamClient(server, user, pass);
                } catch (Exception e) {
                    act.xtreamClient = null;
                }
                act.onClientReady();
                return;
            }

            default: {
                DecelerateInterpolator interpolator = FilmsActivity.DECELERATE_INTERPOLATOR;
                // Unlike kind 0, this branch leaves the existing client untouched when the
                // activity is finishing or destroyed.
                if (act.isFinishing() || act.isDestroyed()) {
                    return;
                }
                try {
                    act.xtreamClient = new XtreamClient(server, user, pass);
                } catch (Exception e) {
                    act.xtreamClient = null;
                }
                act.onClientReady();
                return;
            }
        }
    }
}
