/*
 * Implements X509TrustManager by passing all three checks to the platform's default X509 trust
 * manager, which is looked up once when each instance is created. Client and server certificate
 * chains are therefore accepted or rejected exactly as the system trust store decides.
 */
package app.ui;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllCertificates implements X509TrustManager {

		/**
		 * The lookup happens at construction, so a missing trust manager makes construction fail
		 * with IllegalStateException rather than a later handshake.
		 */
		private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

		private static X509TrustManager loadPlatformTrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted certificate
				// store.
				factory.init((KeyStore) null);
				// The first X509TrustManager found is used; if there is none, the exception below
				// is thrown.
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			throw new IllegalStateException("No X509TrustManager available");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String str) throws CertificateException {
			platformTrustManager.checkClientTrusted(chain, str);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String str) throws CertificateException {
			platformTrustManager.checkServerTrusted(chain, str);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return platformTrustManager.getAcceptedIssuers();
		}
	}
