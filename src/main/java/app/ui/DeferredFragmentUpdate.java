/*
 * Pushes a status message and a progress value onto a PlaylistSettingsFragment's views. It does
 * nothing once the fragment is detached. On failure it clears the text and zeroes the progress,
 * and each view is hidden unless it has something to show.
 */
package app.ui;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import com.myapp.wave.R;
import com.albevo.wave_iptv.PlaylistSettingsFragment;


public final class DeferredFragmentUpdate implements Runnable {
    public final int mode;
    public final Fragment fragment;
    public final boolean success;
    public final int position;
    public final String text;

    public DeferredFragmentUpdate(PlaylistSettingsFragment playlistSettingsFragment, boolean success, String text, int position) {
        // The mode is always 1 here, so run only ever reaches its default branch.
        this.mode = 1;
        this.fragment = playlistSettingsFragment;
        this.success = success;
        this.text = text;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                PlaylistSettingsFragment playlistSettingsFragment = (PlaylistSettingsFragment) this.fragment;
                // Skips the update when the fragment is no longer attached to its host.
                if (!playlistSettingsFragment.isAdded()) {
                    return;
                }
                if (playlistSettingsFragment.statusText != null) {
                    TextView textView = playlistSettingsFragment.statusText;
                    String shownText = this.success ? this.text : "";
                    textView.setText(shownText);
                    // 0 is View.VISIBLE and 8 is View.GONE, so a successful update with empty text
                    // still hides the label.
                    textView.setVisibility(this.success && !this.text.isEmpty() ? 0 : 8);
                }
                // This early return only skips the progress bar, because the status text has
                // already been updated above.
                if (playlistSettingsFragment.progressBar == null) return;
                playlistSettingsFragment.progressBar.setProgress(this.success ? this.position : 0);
                ProgressBar progressBar = playlistSettingsFragment.progressBar;
                // Even on success, a position of 0 hides the bar: success with position 0 sets
                // progress 0 and GONE.
                progressBar.setVisibility(this.success && this.position > 0 ? 0 : 8);
                return;
            }
        }
    }
}
