package app.iptv.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;

import com.myapp.wave.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.XtreamUrls;
import validation.UrlValidationResult;

/**
 * Validation des URL pour les playlists IPTV.
 * Un court texte parasite placé avant une URL HTTP est supprimé.
 */
public abstract class UrlUtils {

    /**
     * Must be set for localized errors. While it is null, getErrorMessage returns a fixed English
     * text.
     */
    public static Context appContext;

    /**
     * Remplace le schéma https:// par http:// (repli HTTP).
     * 
     * @param urlHttps URL HTTPS à convertir
     * @return URL HTTP (ou identique si pas de changement)
     */
    public static String downgradeToHttp(String urlHttps) {
        if (urlHttps != null && urlHttps.startsWith("https://")) {
            String httpUrl = urlHttps.replaceFirst("https://", "http://");
            Log.d("UrlValidationUtils", "Applying HTTPS to HTTP fallback: " + maskCredentials(urlHttps) + " -> " + maskCredentials(httpUrl));
            return httpUrl;
        }
        return urlHttps;
    }

    // Pattern pour détecter un court texte parasite (1 à 10 lettres/espaces) placé devant une URL HTTP
    public static final Pattern EMBEDDED_URL_PATTERN = Pattern.compile(
            "^[A-Za-zÀ-ÿ\\s]{1,10}(https?://.*)",
            Pattern.CASE_INSENSITIVE
    );

    // Pattern pour détecter les fichiers de playlist
    public static final Pattern PLAYLIST_EXTENSION_PATTERN = Pattern.compile(
            "\\.(m3u8?|pls|xspf)(\\?.*)?$",
            Pattern.CASE_INSENSITIVE
    );

    // Pattern pour les URL raccourcies (TinyURL, etc.)
    public static final Pattern SHORTENER_PATTERN = Pattern.compile(
            "^https?://(tinyurl\\.com|bit\\.ly|goo\\.gl|short\\.link|t\\.co)/",
            Pattern.CASE_INSENSITIVE
    );

    // Pattern pour texte simple (lettres, chiffres et espaces uniquement)
    public static final Pattern PLAIN_TEXT_PATTERN = Pattern.compile(
            "^[A-Za-zÀ-ÿ0-9\\s]+$"
    );

    // Pattern pour extraire le port
    public static final Pattern PORT_PATTERN = Pattern.compile(
            ":(\\d{1,5})(?:/|$)"
    );

    // Hosts qui ne sont PAS supportés par l'app
    public static final String[] UNSUPPORTED_HOSTS = {
            "iptvcompanion.web.app",
            "play.google.com",
            "apps.apple.com",
            "microsoft.com/store"
    };

    /**
     * Construit une URL Xtream Codes à partir des credentials.
     */
    public  static String buildXtreamUrl(String host, String username, String password) {
        // host must not be null. Trailing slashes are removed so the path joins with exactly one
        // slash. Credentials are URL-encoded.
        host = host.trim();
        host = addHttpScheme(host);
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host + "/get.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&type=m3u_plus&output=ts";
    }

    public static String addHttpScheme(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Vérifier si ça ressemble à un nom de domaine/host
            if (url.matches("^[\\w.-]+\\.[\\w]+(:\\d+)?(/.*)?$")) {
                Log.d("UrlValidationUtils", "Adding http:// protocol to URL: " + url);
                url = "http://" + url;
            }
        }
        return url;
    }

    public static String getErrorMessage(int resourceId) {
        if (appContext != null) {
            return appContext.getString(resourceId);
        }
        return "Error message not available";
    }

    /**
     * Masque les credentials dans une URL
     */
    public static String maskCredentials(String url) {
        // Masks each username= and password= value up to the next &. null becomes the string
        // "null" so it can be logged.
        if (url == null) return "null";
        return url.replaceAll("username=[^&]+", "username=***")
                  .replaceAll("password=[^&]+", "password=***");
    }

    /**
     * Valide une URL de playlist
     * @param rawUrl L'URL à valider (peut contenir des espaces ou du texte parasite)
     * @return UrlValidationResult contenant l'URL nettoyée et la validation
     */
    public static UrlValidationResult validateUrl(String rawUrl) {

        // 1. Vérification nulle ou vide
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            return UrlValidationResult.failure(
                    getErrorMessage(R.string.error_url_empty));
        }

        String cleanedUrl = rawUrl.trim();

        // 2. Vérifier que l'URL contient au moins "://" ou un domaine/IP
        // Sinon on rejette immédiatement (texte simple seul)
        boolean containsUrl = cleanedUrl.contains("://") || cleanedUrl.contains(".");

        // Input needs "://" or a dot to get past this check. A dotted string that contains spaces
        // still passes here and is judged by the URL parsing below.
        if (!containsUrl
                || (PLAIN_TEXT_PATTERN.matcher(cleanedUrl).matches()
                        && !cleanedUrl.contains("://")
                        && !cleanedUrl.matches("^[\\w.-]+\\.[\\w]+.*"))) {
            return UrlValidationResult.failure(
                    getErrorMessage(R.string.error_url_invalid_plain_text));
        }

        // 3. Vérifier si l'URL commence par du texte parasite puis contient une URL HTTP
        Matcher embeddedMatcher = EMBEDDED_URL_PATTERN.matcher(cleanedUrl);
        if (embeddedMatcher.find()) {
            String extractedUrl = embeddedMatcher.group(1);
            Log.d("UrlValidationUtils", "Cleaned accidental prefix from URL: " + maskCredentials(cleanedUrl) + " -> " + maskCredentials(extractedUrl));
            cleanedUrl = extractedUrl;
        }

        // 4. Ajouter http:// si absent (si c'est un host)
        cleanedUrl = addHttpScheme(cleanedUrl);

        // 5. Vérifier que l'URL contient un host/domaine valide
        try {
            // java.net.URL accepts any scheme it knows, such as ftp or file, so the protocol is
            // checked again below.
            URL url = new URL(cleanedUrl);
            String host = url.getHost();
            String protocol = url.getProtocol();

            // Vérifier le schéma http/https
            if (!("http".equals(protocol) || "https".equals(protocol))) {
                return UrlValidationResult.failure(
                        getErrorMessage(R.string.error_url_invalid_format));
            }

            // The host must be non-empty and match Android's domain-name or IP-address pattern.
            if (host == null || host.isEmpty()) {
                return UrlValidationResult.failure(
                        getErrorMessage(R.string.error_url_invalid_format));
            }

            // 8. Vérifier que le host a un format valide (domaine ou IP)
            if (!Patterns.DOMAIN_NAME.matcher(host).matches() &&
                    !Patterns.IP_ADDRESS.matcher(host).matches()) {
                return UrlValidationResult.failure(
                        getErrorMessage(R.string.error_url_invalid_format));
            }

            // ═══════════════════════════════════════════════════════════════════════
            // Vérifier que l'URL n'est pas un hôte non supporté :
            // ═══════════════════════════════════════════════════════════════════════
            String lowerUrl = cleanedUrl.toLowerCase();

            //  Vérifier hosts non supportés
            for (String unsupported : UNSUPPORTED_HOSTS) {
                // This is a substring match over the whole lowercased URL, so a listed host
                // appearing in a path or query is rejected too.
                if (lowerUrl.contains(unsupported)) {
                    return UrlValidationResult.failure(
                            getErrorMessage(R.string.error_service_not_supported));
                }
            }

            // ═══════════════════════════════════════════════════════════════════════
            // Valider le port s'il existe (1-65535)
            // ═══════════════════════════════════════════════════════════════════════
            Matcher portMatcher = PORT_PATTERN.matcher(cleanedUrl);
            // Takes the first colon followed by 1 to 5 digits and then a slash or the end.
            // Example: ":99999/" parses to 99999 and fails the range. Port 0 also fails.
            if (portMatcher.find()) {
                try {
                    int port = Integer.parseInt(portMatcher.group(1));
                    if (port < 1 || port > 65535) {
                        return UrlValidationResult.failure(
                                getErrorMessage(R.string.error_invalid_port));
                    }
                } catch (NumberFormatException e) {
                    return UrlValidationResult.failure(
                            getErrorMessage(R.string.error_invalid_port));
                }
            }

            // ═══════════════════════════════════════════════════════════════════════
            // Déterminer le type de contenu : 1 = Xtream Codes, 2 = playlist M3U
            // ═══════════════════════════════════════════════════════════════════════
            int type = 2;

            // Type 1 is used only when XtreamUrls reports an Xtream URL. Every other URL
            // is type 2, whichever branch matches.
            boolean hasPlaylistExtension = PLAYLIST_EXTENSION_PATTERN.matcher(cleanedUrl).find();

            if (XtreamUrls.isXtreamUrl(cleanedUrl)) {
                type = 1;
            } else if (hasPlaylistExtension) {
                type = 2;
            } else if (lowerUrl.contains("/playlist") ||
                    lowerUrl.contains("/channels") ||
                    lowerUrl.contains("github.com") ||
                    lowerUrl.contains("githubusercontent.com") ||
                    lowerUrl.contains("dropbox.com")) {
                type = 2;
            }

            if (type == 1) {
                // Xtream URLs must carry non-empty username and password query parameters.
                boolean hasCredentials = false;
                try {
                    // getQueryParameter decodes the values. Parameters that are present but empty,
                    // as in "username=&password=x", count as missing, and so does a parse failure.
                    Uri uri = Uri.parse(cleanedUrl);
                    String username = uri.getQueryParameter("username");
                    String password = uri.getQueryParameter("password");
                    if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                        hasCredentials = true;
                    }
                } catch (Exception ignored) { }
                if (!hasCredentials) {
                    return UrlValidationResult.failure(getErrorMessage(R.string.error_xtream_missing_params));
                }
            }


            // 10. URL valide !
            return  new UrlValidationResult(
                cleanedUrl,
                null,
                type,
                true
            );

        } catch (MalformedURLException e) {
            // Thrown by the URL constructor for a missing or unknown protocol or for text it
            // cannot parse.
            return UrlValidationResult.failure(
                    getErrorMessage(R.string.error_url_invalid_format));
        }
    }

}
