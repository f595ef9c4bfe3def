/*
 * Handles clicks for the User-Agent preference. Kind 0 saves the EditText text as a custom
 * User-Agent, and kind 1 removes it. The constructor used fixes the kind: the two constructors
 * differ only in argument order. Both paths require premium and otherwise hand off to the
 * fragment's confirmAndRestore. After writing SharedPreferences, each path reads back the
 * effective agent from ConfigHolder and shows it in statusView.
 */
package app.ui;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.iptv.util.ConfigHolder;
import com.myapp.wave.R;
import com.albevo.wave_iptv.PreferencesFragment;

public final class UserAgentClickListener implements View.OnClickListener {
    public final int kind;
    public final ConfigHolder config;
    public final EditText editText;
    public final PreferencesFragment fragment;
    public final TextView statusView;

    /**
     * The argument order editText, config, statusView selects kind 0, which saves the text.
     */
    public UserAgentClickListener(PreferencesFragment preferencesFragment, EditText editText, ConfigHolder configHolder, TextView textView) {
        this.kind = 0;
        this.fragment = preferencesFragment;
        this.editText = editText;
        this.config = configHolder;
        this.statusView = textView;
    }

    /**
     * The argument order config, statusView, editText selects kind 1, which resets; swapping the
     * order changes what the click does.
     */
    public UserAgentClickListener(PreferencesFragment preferencesFragment, ConfigHolder configHolder, TextView textView, EditText editText) {
        this.kind = 1;
        this.fragment = preferencesFragment;
        this.config = configHolder;
        this.statusView = textView;
        this.editText = editText;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String string;
        switch (this.kind) {
            case 0:
                PreferencesFragment preferencesFragment = this.fragment;
                if (!preferencesFragment.getPremium()) {
                    preferencesFragment.confirmAndRestore(preferencesFragment.getString(R.string.prefs_save));
                    return;
                }
                // A null Editable is treated as empty, which removes the custom key rather than
                // storing an empty string.
                String obj = this.editText.getText() != null ? this.editText.getText().toString() : "";
                ConfigHolder configHolder = this.config;
                try {
                    // ConfigHolder.target must hold a SharedPreferences. Any other type throws
                    // ClassCastException, which is caught and logged, and the status label is
                    // still refreshed below.
                    SharedPreferences preferences = (SharedPreferences) configHolder.target;
                    if (TextUtils.isEmpty(obj)) {
                        preferences.edit().remove("custom_user_agent").apply();
                        Log.i("UserAgentConfig", "Custom User-Agent cleared, using default");
                    } else {
                        preferences.edit().putString("custom_user_agent", obj).apply();
                        Log.i("UserAgentConfig", "Custom User-Agent set: " + obj);
                    }
                } catch (Exception e) {
                    Log.e("UserAgentConfig", "Error setting custom User-Agent", e);
                }
                // The agent is read back after the write, so the label shows whatever ConfigHolder
                // now reports, custom or default.
                string = configHolder.getUserAgent();
                this.statusView.setText(string);
                return;
            default:
                PreferencesFragment preferencesFragment2 = this.fragment;
                if (!preferencesFragment2.getPremium()) {
                    preferencesFragment2.confirmAndRestore(preferencesFragment2.getString(R.string.prefs_reset));
                    return;
                }
                try {
                    ((SharedPreferences) this.config.target).edit().remove("custom_user_agent").apply();
                    Log.i("UserAgentConfig", "User-Agent reset to default");
                } catch (Exception e) {
                    Log.e("UserAgentConfig", "Error resetting User-Agent", e);
                }
                string = this.config.getUserAgent();
                this.statusView.setText(string);
                // The input is cleared only on reset, after the status label has been updated.
                this.editText.setText("");
                return;
        }
    }
}
