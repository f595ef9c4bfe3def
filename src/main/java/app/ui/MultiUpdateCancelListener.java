package app.ui;

import android.content.DialogInterface;

import com.albevo.wave_iptv.PlaylistSettingsFragment;

/**
 * Cancel of the multi-playlist auto-update dialog: when the multi switch had been turned on, it is
 * put back to the active playlist's daily update, as when there is no playlist to choose.
 */
public final class MultiUpdateCancelListener implements DialogInterface.OnClickListener {
    public final PlaylistSettingsFragment fragment;
    public final boolean multiWasChecked;

    public MultiUpdateCancelListener(PlaylistSettingsFragment fragment, boolean multiWasChecked) {
        this.fragment = fragment;
        this.multiWasChecked = multiWasChecked;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!multiWasChecked) return;
        fragment.programmaticChange = true;
        if (fragment.multiSwitch != null) fragment.multiSwitch.setChecked(false);
        if (fragment.activeOnlySwitch != null) fragment.activeOnlySwitch.setChecked(true);
        fragment.programmaticChange = false;
        fragment.saveAutoUpdatePrefs(true, false);
        fragment.scheduleAutoUpdate(false);
    }
}
