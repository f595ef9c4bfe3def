package app.ui;

import app.iptv.util.TaskCallback;
import com.albevo.wave_iptv.PreferencesFragment;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;

/**
 * A timezone change. Kind 0: re-renders the preferences screen's timezone label. Kind 1: the live
 * player redraws its times on the UI thread (TvUiTask kind 13: onTimeZoneChanged).
 */
public final class FavoritesListener implements TaskCallback {
    public final Object target;
    public final int kind;

    public FavoritesListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onDone() {
        if (kind == 1) {
            VideoPlayerActivity_TV activity = (VideoPlayerActivity_TV) target;
            activity.runOnUiThread(new TvUiTask(activity, 13));
            return;
        }
        ((PreferencesFragment) target).refreshTimezone();
    }
}
