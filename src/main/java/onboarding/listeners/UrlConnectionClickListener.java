/*
 * Checks the URL connection form when clicked, then records the url method for analytics.
 */
package onboarding.listeners;

import android.view.View;

import com.myapp.wave.R;
import com.albevo.wave_iptv.onboarding.slides.UrlConnectionFragment;

public final class UrlConnectionClickListener implements View.OnClickListener {
    /**
     * Mode 0 makes clicks do nothing; any other value runs the URL check.
     */
    public final int mode;
    public final UrlConnectionFragment fragment;

    public UrlConnectionClickListener(UrlConnectionFragment fragment, int i) {
        mode = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                break;
            default:
                String url = fragment.urlInput.getText().toString().trim();
                
                // Validate URL
                if (url.isEmpty()) {
                    fragment.urlInput.setError(fragment.getString(R.string.error_url_required));
                    fragment.urlInput.requestFocus();
                    return;
                }
                
                // Basic URL validation
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    fragment.urlInput.setError(fragment.getString(R.string.error_url_invalid_format));
                    fragment.urlInput.requestFocus();
                    return;
                }
                
                // Warning for non-m3u files (non-blocking)
                if (!url.toLowerCase().contains(".m3u")) {
                    fragment.urlInput.setError(fragment.getString(R.string.warning_url_not_m3u));
                }
                
                fragment.onboardingAnalytics.logConnectionMethodSelected("url");
                break;
        }
    }
}
