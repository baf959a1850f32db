/*
 * Provides one shared, pooled Apache HttpClient tuned with connection caps, timeouts, buffer size
 * and a user agent, all read from the static fields when the constructor runs. getClient returns
 * that shared client. getNewClient builds another client on the same pool and params. reset shuts
 * down the pool and installs a fresh singleton, so callers need to fetch getInstance again
 * afterwards rather than keep old references.
 */
package landanix.core.bnd.client.http;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

import landanix.core.bnd.client.util.Conf;

/**
 * Optimized HttpClient factory
 * 
 *
 */
public class OptimizedHttpClientFactory {

	/**
	 * These static fields are mutable and are read only inside the constructor. A change takes
	 * effect only for an instance built after it, for example by reset.
	 */
	public static int MAX_CONNECTIONS = 20;
	public static int CONNECT_OPERATION_TIMEOUT = 10000; // 10 sec
	public static int SOCKET_OPERATION_TIMEOUT = 5000; // 5 sec
	public static int SOCKET_BUFFER_SIZE = 8 * 1024;
	private static final String TAG=OptimizedHttpClientFactory.class.getName();

	private static OptimizedHttpClientFactory instance = null;

	// The main Http Client
	private DefaultHttpClient client = null;
	private ClientConnectionManager manager = null;
	private HttpParams params = null;

	private OptimizedHttpClientFactory() {

		// general timeout values
		params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
		// The per-route cap equals the total cap, so a single host can use all 20 connections.
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpProtocolParams.setUserAgent(params, Conf.UA);

		// Stale checking is off here, unlike in HttpClientFactory. The socket timeout on the next
		// lines bounds how long a read can wait instead.
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_OPERATION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		client = new DefaultHttpClient(manager, params);

		// Same rule as HttpClientFactory: "timeout=30" yields 30000 ms, and anything missing or
		// unparsable yields 5000 ms.
		client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
			public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
				// Honor 'keep-alive' header
				HeaderElementIterator it = new BasicHeaderElementIterator(response
						.headerIterator(HTTP.CONN_KEEP_ALIVE));
				while (it.hasNext()) {
					HeaderElement he = it.nextElement();
					String param = he.getName();
					String value = he.getValue();
					if (value != null && param.equalsIgnoreCase("timeout")) {
						try {
							return Long.parseLong(value) * 1000;
						} catch (NumberFormatException ignore) {
						}
					}
				}
				return 5 * 1000;
			}
		});

	}

	/**
	 * Lazily creates the instance. Synchronization keeps concurrent first calls from building two
	 * pools.
	 */
	public static synchronized OptimizedHttpClientFactory getInstance() {
		if (instance == null)
			instance = new OptimizedHttpClientFactory();
		return instance;
	}

	/**
	 * Returns the main DefaultHttpClient
	 */
	public DefaultHttpClient getClient() {
		return client;
	}

	/**
	 * The new client draws from the shared pool and limits. It is built without the custom
	 * keep-alive strategy.
	 */
	public DefaultHttpClient getNewClient() {
		return new DefaultHttpClient(manager, params);
	}

	/**
	 * Cleaning up system resources
	 */
	public void reset() {
		if (manager != null) {
			manager.shutdown();
			// The current object keeps its shut-down manager. Only later getInstance calls see the
			// rebuilt pool and client.
			instance = new OptimizedHttpClientFactory();
		}
	}

}
