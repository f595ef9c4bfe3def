/*
 * Classifies a URL as HLS from its text alone, without any network request, and returns false for
 * null.
 */
package player;

import android.net.Uri;

import android.content.Context;

import java.util.Locale;

public final class HlsUrlDetector {
    public final DataSourceProvider providers;

    public HlsUrlDetector(Context activity, DataSourceProvider providers) {
        activity.getApplicationContext();
        this.providers = providers;
    }

    public static boolean isHlsUrl(String url) {
        if (url == null) return false;
        String lowerUrl = url.toLowerCase(Locale.US);
        if (lowerUrl.contains(".m3u8")) return true;
        // Example: ".../timeshift/x/y?output=M3U8" is true because the comparison ignores case.
        // The same URL with output=ts is false, and a parse failure also yields false.
        if (lowerUrl.contains("/timeshift/")) {
            try {
                return "m3u8".equalsIgnoreCase(Uri.parse(url).getQueryParameter("output"));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}
