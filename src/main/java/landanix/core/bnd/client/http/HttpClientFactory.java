/*
 * Builds one process-wide factory that holds an Apache HttpClient over a thread-safe connection
 * pool, with a keep-alive strategy that reads the server's Keep-Alive timeout. getClient returns
 * that pooled client only once setConcurrency has stored a positive value. Until then, each call
 * returns a fresh client built on the same params. setConcurrency resizes the pool by rebuilding
 * both the manager and the client when the value changes, and it carries the keep-alive strategy
 * over. The params object is shared state: the cap set by setConcurrency also lands in every fresh
 * client made afterwards.
 */
package landanix.core.bnd.client.http;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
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

import landanix.core.bnd.client.util.LogHelper;

public class HttpClientFactory {

	private final static String TAG=HttpClientFactory.class.getName();
	
	//un unica istanza per client
	private static HttpClientFactory instance=null;
	
	/**
	 * Starts at -1, meaning not set. Any value of zero or below makes getClient build a new client
	 * on every call instead of returning the pooled one.
	 */
	private int concurrency=-1;
	
	//o client http di DEFAULT
	private DefaultHttpClient client = null;
	private ClientConnectionManager manager = null;
	private HttpParams params =null;

	private HttpClientFactory() { 
		
		// tot connection
		 params=new BasicHttpParams();
    	
		// The pool starts capped at two connections in total, and only setConcurrency raises or
		// lowers this cap.
		ConnManagerParams.setMaxTotalConnections(params, 2);		
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUseExpectContinue(params, false);
		
		// Stale checking makes a pooled connection be tested before it is reused, so a socket the
		// server has dropped is not handed out.
		HttpConnectionParams.setStaleCheckingEnabled(params, true);
       
		// Create and initialize scheme registry 
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		
        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        client = new DefaultHttpClient(manager, params);		
	
        // Example: "Keep-Alive: timeout=15" gives 15 * 1000 = 15000 ms. No timeout element, a null
        // value or an unparsable number falls through to the 5000 ms default.
        client.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
            public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                // Honor 'keep-alive' header
                HeaderElementIterator it = new BasicHeaderElementIterator(
                        response.headerIterator(HTTP.CONN_KEEP_ALIVE));
                while (it.hasNext()) {
                    HeaderElement he = it.nextElement();
                    String param = he.getName();
                    String value = he.getValue();
                    if (value != null && param.equalsIgnoreCase("timeout")) {
                        try {
                            return Long.parseLong(value) * 1000;
                        } catch(NumberFormatException ignore) {
                        }
                    }
                }
                return 5 * 1000;
            }
        });
        
	}
	
	
	/**
	 * Synchronized so that two threads calling it for the first time cannot each build their own
	 * instance.
	 */
	public static synchronized HttpClientFactory getInstance() {
		if(instance == null)
			instance = new HttpClientFactory();
		return instance;
	}
	
	/**
	 * The fresh client shares params, so it gets the current connection cap. It does not get the
	 * pool manager or the keep-alive strategy set up in the constructor.
	 */
	public DefaultHttpClient getClient(){
		if(concurrency>0){
			return client;
		}else{
			return new DefaultHttpClient(params);
		}
	}

	/**
	 * A null or empty string changes nothing. An unparsable one is logged and keeps the old value.
	 * A parsed value is stored even when it is not positive, which switches getClient to fresh
	 * clients. Example: from -1, "4" sets the cap to 4 and rebuilds manager and client, and a
	 * second "4" leaves them alone.
	 */
	public void setConcurrency(String concurrency) {
		int oldConcurrency = this.concurrency;
		if(concurrency!=null && !concurrency.equals("")){
			try{
				this.concurrency=Integer.parseInt(concurrency);			
				LogHelper.i(TAG, "Http simultaneous connections = "+this.concurrency);
				if(this.concurrency>0 && oldConcurrency!=this.concurrency){
					ConnManagerParams.setMaxTotalConnections(params, this.concurrency);
					// The strategy is read before the client is replaced, because a newly built
					// DefaultHttpClient does not have it.
					ConnectionKeepAliveStrategy keepAlive = client.getConnectionKeepAliveStrategy();
					manager = new ThreadSafeClientConnManager(params, manager.getSchemeRegistry());
					client = new DefaultHttpClient(manager, params);
					client.setKeepAliveStrategy(keepAlive);
				}
			}catch(NumberFormatException ex){
				LogHelper.i(TAG, "Cannot parse concurrency" + ex.getMessage());
			}
		}
		
	}
}
