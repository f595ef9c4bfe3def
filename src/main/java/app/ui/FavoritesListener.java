package app.ui;

import app.iptv.util.TaskCallback;
import com.albevo.wave_iptv.PreferencesFragment;

/** Kind 0: a timezone change re-renders the preferences screen's timezone label. */
public final class FavoritesListener implements TaskCallback {
    public final Object target;
    public final int kind;

    public FavoritesListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onDone() {
        ((PreferencesFragment) target).refreshTimezone();
    }
}
