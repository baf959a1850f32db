/*
 * Builds TLS sockets for the Apache HTTP client by forwarding every socket creation and
 * cipher-suite query to a JSSE factory taken from a newly initialised TLS SSLContext. All
 * overriding methods read the factory field that only the constructor sets, so an instance must be
 * fully constructed before use. getDefault returns a fresh instance on every call.
 */
package landanix.core.bnd.client.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class DummySSLSocketFactory extends SSLSocketFactory {

	/**
	 * JSSE factory that receives every forwarded call; assigned once, in the constructor.
	 */
	private javax.net.ssl.SSLSocketFactory factory;

	public DummySSLSocketFactory() throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException {
		// The parent gets a null trust store; the socket methods below are overridden to go
		// through factory instead of the parent.
		super((KeyStore) null);
		try {
			SSLContext sslcontext = SSLContext.getInstance("TLS");

			// Null key managers, trust managers and random source make JSSE fall back to its
			// installed defaults, so server certificates are checked against the platform's
			// default trust store.
			sslcontext.init(null, null, null);

			factory = sslcontext.getSocketFactory();
			this.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		} catch (Exception ex) {
		}

	}

	/**
	 * Builds a new instance each time rather than returning a cached one.
	 */
	public static SocketFactory getDefault() throws KeyManagementException,
			NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException {
		return new DummySSLSocketFactory();
	}

	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	public Socket createSocket(Socket socket, String s, int i, boolean flag)
			throws IOException {
		return factory.createSocket(socket, s, i, flag);
	}

	public Socket createSocket(InetAddress inaddr, int i, InetAddress inaddr1,
			int j) throws IOException {
		return factory.createSocket(inaddr, i, inaddr1, j);
	}

	public Socket createSocket(InetAddress inaddr, int i) throws IOException {
		return factory.createSocket(inaddr, i);
	}

	public Socket createSocket(String s, int i, InetAddress inaddr, int j)
			throws IOException {
		return factory.createSocket(s, i, inaddr, j);
	}

	public Socket createSocket(String s, int i) throws IOException {
		return factory.createSocket(s, i);
	}

	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
