/*
 * Click handler that flips one boolean preference and shows or hides an icon to match. It acts
 * only for premium users. Other users get confirmAndRestore with the setting's label, and no
 * preference changes. Mode 0 toggles "vod_all_group_enabled" and then calls
 * FilterConfig.invalidate. Any other mode toggles "subtitles_enabled_default". Both keys read as
 * false when unset.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import com.myapp.wave.R;
import com.albevo.wave_iptv.PreferencesFragment;

public final class PreferenceToggleListener implements View.OnClickListener {
    public final int mode;
    public final ImageView iconView;
    public final SharedPreferences preferences;
    public final PreferencesFragment fragment;

    public PreferenceToggleListener(PreferencesFragment preferencesFragment, SharedPreferences sharedPreferences, ImageView imageView, int mode) {
        this.mode = mode;
        this.fragment = preferencesFragment;
        this.preferences = sharedPreferences;
        this.iconView = imageView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            default: {
                PreferencesFragment preferencesFragment = this.fragment;
                // The premium check comes before any read, so a non-premium click leaves both the
                // preference and the icon untouched.
                if (!preferencesFragment.getPremium()) {
                    preferencesFragment.confirmAndRestore(preferencesFragment.getString(R.string.prefs_subtitles_enabled));
                    return;
                }
                SharedPreferences sharedPreferences = this.preferences;
                boolean enabled = sharedPreferences.getBoolean("subtitles_enabled_default", false);
                // The old value is read first, and its negation is stored under the same key.
                androidx.media3.transformer.i_2.r(sharedPreferences, "subtitles_enabled_default", !enabled);
                ImageView imageView = this.iconView;
                // Visibility follows the old value. If enabled was true, false is stored and the
                // icon goes GONE (8). If it was false, true is stored and the icon becomes VISIBLE
                // (0).
                imageView.setVisibility(enabled ? 8 : 0);
                return;
            }
            case 0: {
                PreferencesFragment preferencesFragment = this.fragment;
                if (!preferencesFragment.getPremium()) {
                    preferencesFragment.confirmAndRestore(preferencesFragment.getString(R.string.prefs_vod_group_all));
                    return;
                }
                SharedPreferences sharedPreferences = this.preferences;
                boolean enabled = sharedPreferences.getBoolean("vod_all_group_enabled", false);
                androidx.media3.transformer.i_2.r(sharedPreferences, "vod_all_group_enabled", !enabled);
                ImageView imageView = this.iconView;
                imageView.setVisibility(enabled ? 8 : 0);
                // Called only in this mode, and only after the new value has been written.
                FilterConfig.invalidate();
                return;
            }
        }
    }
}
