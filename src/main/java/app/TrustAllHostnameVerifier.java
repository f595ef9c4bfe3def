package app;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Like TrustAllCertificates beside it, and despite its name: each check goes to the platform's default
 * host name verifier.
 */
public final class TrustAllHostnameVerifier implements HostnameVerifier {
    private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return platformVerifier.verify(hostname, session);
    }
}
