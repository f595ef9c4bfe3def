/*
 * Checks the Xtream ID form when clicked: server, username and password are trimmed and checked in
 * that order.
 */
package onboarding.listeners;

import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.onboarding.slides.IdConnectionFragment;

public final class IdConnectionClickListener implements View.OnClickListener {
    /**
     * Mode 0 makes clicks do nothing; any other value runs the form check.
     */
    public final int mode;
    public final IdConnectionFragment fragment;

    public IdConnectionClickListener(IdConnectionFragment fragment, int i) {
        mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                break;
            default:
                // All three inputs must be non-null. The first empty field gets its error and
                // focus, and the method returns, so only one error shows per click; for example,
                // an empty username and password flag only the username.
                String server = fragment.serverInput.getText().toString().trim();
                String username = fragment.usernameInput.getText().toString().trim();
                String password = fragment.passwordInput.getText().toString().trim();
                
                // Validate credentials
                if (server.isEmpty()) {
                    fragment.serverInput.setError(fragment.getString(R.string.error_server_url_required));
                    fragment.serverInput.requestFocus();
                    return;
                }
                
                if (username.isEmpty()) {
                    fragment.usernameInput.setError(fragment.getString(R.string.error_username_required));
                    fragment.usernameInput.requestFocus();
                    return;
                }
                
                if (password.isEmpty()) {
                    fragment.passwordInput.setError(fragment.getString(R.string.error_password_required));
                    fragment.passwordInput.requestFocus();
                    return;
                }
                
                // Reached only when all three fields have text; the click then only records the
                // xtream method for analytics.
                fragment.onboardingAnalytics.logConnectionMethodSelected("xtream");
                break;
        }
    }
}
