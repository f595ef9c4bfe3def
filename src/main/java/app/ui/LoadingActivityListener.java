/*
 * Stores the picked avatar on the loading activity: its position as the selected index, and the
 * adapter's item at that position, cast to Integer, as the chosen resource id.
 */
package app.ui;

import adapters.AvatarSelectionListener;

import com.albevo.wave_iptv.M3ULoadingActivity;

/** The loading screen's first-profile dialog: a picked avatar (kind 3) becomes the activity's choice. */
public final class LoadingActivityListener implements AvatarSelectionListener {
    public final M3ULoadingActivity activity;
    public final int kind;

    public LoadingActivityListener(M3ULoadingActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onAvatarSelected(int position) {
        activity.selectedAvatarIndex = position;
        // position must be a valid index into avatarAdapter.items.
        activity.selectedAvatarResId = (Integer) activity.avatarAdapter.items.get(position);
    }
}
