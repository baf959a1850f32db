/*
 * Both check methods return without throwing, which is how an X509TrustManager accepts a chain, so
 * no chain is ever inspected. The list of accepted issuers is empty.
 */
package landanix.core.bnd.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain, used by DummySSLSocketFactory for servers
 * with self-signed certificates.
 */
public class DummyTrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
}
