package utils;

import android.content.Context;
import android.net.Uri;

import com.myapp.wave.R;

import app.iptv.util.UrlUtils;
import validation.UrlValidationResult;
import xtream.QrScanResult;

/** Xtream Codes URLs: recognising them, splitting them into server and credentials, checking typed ones. */
public final class XtreamUrls {
    /** Set by the onboarding screen so error texts are localised. */
    public static Context appContext;

    private XtreamUrls() {
    }

    /** An Xtream URL calls get.php or player_api.php (username and password are checked by the caller). */
    public static boolean isXtreamUrl(String url) {
        String lower = url.toLowerCase();
        return lower.contains("/get.php") || lower.contains("/player_api.php");
    }

    /** Splits http://host:port/get.php?username=U&password=P... into its server and credentials. */
    public static QrScanResult parseUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String username = uri.getQueryParameter("username");
            String password = uri.getQueryParameter("password");
            if (uri.getHost() == null || username == null || username.isEmpty() || password == null || password.isEmpty()) {
                return failure(R.string.error_xtream_missing_params);
            }
            String server = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
            return new QrScanResult(true, server, username, password, null);
        } catch (Exception e) {
            return failure(R.string.error_url_invalid_format);
        }
    }

    /** Checks typed credentials: all three present and a server that makes a valid Xtream URL. */
    public static QrScanResult validate(String server, String username, String password) {
        if (server == null || server.trim().isEmpty()) {
            return failure(R.string.error_server_url_required);
        }
        if (username == null || username.trim().isEmpty()) {
            return failure(R.string.error_username_required);
        }
        if (password == null || password.trim().isEmpty()) {
            return failure(R.string.error_password_required);
        }
        UrlValidationResult result = UrlUtils.validateUrl(UrlUtils.buildXtreamUrl(server, username.trim(), password.trim()));
        if (!result.valid) {
            return new QrScanResult(false, null, null, null, (String) result.errorMessage);
        }
        String base = UrlUtils.addHttpScheme(server.trim());
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return new QrScanResult(true, base, username.trim(), password.trim(), null);
    }

    private static QrScanResult failure(int message) {
        return new QrScanResult(false, null, null, null,
                appContext != null ? appContext.getString(message) : UrlUtils.getErrorMessage(message));
    }
}
