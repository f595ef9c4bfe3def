package app.ui;

import com.albevo.wave_iptv.SplashActivity;

import java.util.function.BiConsumer;

/** End of the splash's session check (kind 1): the result goes to the activity on the main thread. */
public final class SplashCompletionHandler implements BiConsumer<Object, Throwable> {
    public final SplashActivity activity;
    public final int kind;

    public SplashCompletionHandler(SplashActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void accept(Object sessionValid, Throwable error) {
        activity.runOnUiThread(() -> activity.onSessionChecked((Boolean) sessionValid, error));
    }
}
