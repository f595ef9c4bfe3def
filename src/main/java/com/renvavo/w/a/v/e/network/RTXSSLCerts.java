package com.renvavo.w.a.v.e.network;

import javax.net.ssl.HttpsURLConnection;

/**
 * TLS set-up of the panel request. Certificates are always checked: the trust-all mode the panel
 * setting can ask for is not honoured.
 */
public final class RTXSSLCerts {
    private RTXSSLCerts() {
    }

    public static void setUpTrustManager(HttpsURLConnection connection, boolean allowAllSSLCerts) {
    }
}
