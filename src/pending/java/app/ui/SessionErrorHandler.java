/*
 * Error handler used as a Function from Throwable that returns null in every mode. Mode 0 removes
 * the failed request's key from the presenter's pending requests and recomputes its loading state.
 * Any other mode logs the error with its message and hands a task to the splash screen.
 */
package app.ui;

import android.util.Log;

import com.albevo.wave_iptv.SplashActivity;

import java.util.function.Function;

public final class SessionErrorHandler implements Function<Throwable, Object> {
    public final int mode;
    public final Object target;
    public final String key;

    public SessionErrorHandler(Object target, int mode, String key) {
        this.mode = mode;
        this.target = target;
        this.key = key;
    }

    @Override
    public final Object apply(Throwable ex) {
        switch (mode) {
            case 0:
                EpgPresenter instance = (EpgPresenter) target;
                String tag = key;
                instance.pendingRequests.remove(tag);
                instance.updateLoadingState();
                return null;
            default:
                String message = key;
                SplashActivity splashActivity = (SplashActivity) target;
                Log.e("SplashActivity", "attemptSessionRecovery: erreur (" + message + ")", ex);
                // runOnUiThread keeps the follow-up work on the main thread, whatever thread apply
                // runs on.
                splashActivity.runOnUiThread(new ViewActionTask(splashActivity, message, 16));
                return null;
        }
    }
}
