/*
 * Abstract base for HTTP transfers that configures an Apache HttpClient from configuration and
 * per-transfer parameters, and then gives subclasses HEAD probing, body reading and interactive
 * authentication. init() must run first: it fetches the client from HttpClientFactory and applies
 * timeout, user agent, charset and retry settings. It then seeds proxy settings from system
 * properties, lets parameters override them and optionally installs a cookie. Parameters it does
 * not recognise go into customparameters, which headInfo consults for the error header.
 * authenticate() probes the server URL and, on 401 or 407, feeds the returned credentials back
 * into parameters or configuration and into the client's credentials provider before probing
 * again.
 */
package landanix.core.bnd.client.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpProtocolParams;

import landanix.core.bnd.client.core.AbstractTransferController;
import landanix.core.bnd.client.core.AuthenticationModel;
import landanix.core.bnd.client.core.ClientException;
import landanix.core.bnd.client.filechooser.CustomFileNameMap;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

/**
 * Subclasses supply begin, cancel and execute, and must call init before using getClient or the
 * helpers here, since client stays null until then.
 */
public abstract class HTTPTransfer extends AbstractTransferController {

	/**
	 * Keys looked up in the map from getParameters(null); init consumes the cookie, proxy,
	 * mimetypes, httpauthmethod and weakssl keys and copies every other key into customparameters.
	 */
	public static String COOKIEPATH = "cookiepath";
	public static String MIMETYPES = "mimetypes";
	public static String DEPRECATEDURL = "url";
	public static String ERRORHEADER = "errorheader";
	public static String COOKIENAME = "cookiename";
	public static String COOKIEVALUE = "cookievalue";
	public static String COOKIEOVERWRITE = "cookieoverwrite";
	public static String HTTPPROXYHOST = "httpproxyhost";
	public static String HTTPPROXYPORT = "httpproxyport";
	public static String HTTPPROXYUSERNAME = "httpproxyusername";
	public static String HTTPPROXYPASSWORD = "httpproxypassword";
	public static String HTTPPROXYNTLMDOMAIN = "httpproxyntlmdomain";
	public static String HTTPPROXYNTLMHOST = "httpproxyntlmhost";
	public static String HTTPAUTHMETHOD = "httpauthmethod";
	public static String HTTPSESSION = "httpsession";
	public static String MEDIASCANNER = "mediascanner";
	public static String FORCESYNC = "forcesync";
	public static String WEAKSSL = "weakssl";
	public static String SYNCACTION = "syncaction";

	private CustomFileNameMap filenamemap = null;
	/**
	 * Parameters init did not recognise, such as errorheader; filled during init and read by
	 * headInfo.
	 */
	private HashMap customparameters = null;
	/**
	 * Null until init obtains it from HttpClientFactory.
	 */
	private DefaultHttpClient client = null;
	private static final String TAG =
			HTTPTransfer.class.getName();
	/**
	 * True only when the cookieoverwrite parameter equals true in any case; lets the configured
	 * cookie be added even if a same-named one is already stored.
	 */
	private boolean cookieoverwrite = false;
	/**
	 * Proxy host and port start from system properties in autoDetectProxy and may be overridden by
	 * parameters; port -1 means no port. authenticate and setProxyAuthentication reuse both.
	 */
	private String proxyhost = null;
	private int proxyport = -1;

	/**
	 * The mime-type map is seeded from Conf.MIMETYPES; a mimetypes parameter in init adds to it
	 * later.
	 */
	public HTTPTransfer() {
		super();
		filenamemap = new CustomFileNameMap();
		filenamemap.updateMap(Conf.MIMETYPES);
		customparameters = new HashMap();
	}

	public abstract void begin();

	public abstract void cancel();

	public abstract Object execute() throws ClientException;

	/**
	 * Hook that init calls before the client is fetched; it does nothing here so subclasses can
	 * override it.
	 */
	public void registerSSLSocketFactory() {

	}

	public void init() throws ClientException {
		super.init();
		this.registerSSLSocketFactory();
		HttpClientFactory factory = HttpClientFactory.getInstance();
		factory.setConcurrency(this.getRawConf().getProperty("concurrency"));
		client = factory.getClient();
		// A zero or negative timeout leaves the client's connection-manager timeout as it was.
		long timeout = this.getTimeOut();
		if (timeout > 0) {
			ConnManagerParams.setTimeout(client.getParams(), timeout);
		}
		HttpProtocolParams.setUserAgent(client.getParams(), Conf.UA);

		if (this.getEncoding() != null) {
			HttpProtocolParams.setHttpElementCharset(client.getParams(),
					this.getEncoding());
			HttpProtocolParams.setContentCharset(client.getParams(),
					this.getEncoding());
		}

		int retry = this.getRetry();
		// Any retry value other than -1 installs a handler that retries zero times and never
		// resends a request already sent; -1 keeps the client's existing handler.
		if (retry != -1) {
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(
					0, false));
		}

		boolean iscookie = false;
		BasicClientCookie cookie = null;

		// System proxy settings are read before the parameter loop so that httpproxyhost and
		// httpproxyport parameters, applied later, take precedence.
		this.autoDetectProxy(this.getServerUrl());

		if (super.getParameters(null) != null) {

			String cookiename = (String) super.getParameters(null).get(
					COOKIENAME);

			if (cookiename != null) {
				// The cookie starts with an empty value, the server URL's host as domain and path
				// /; the loop below may replace its value and path.
				cookie = new BasicClientCookie(cookiename, "");
				cookie.setDomain(this.getServerUrl().getHost());
				cookie.setPath("/");
				iscookie = true;
			}

			Set cmap = super.getParameters(null).keySet();
			Iterator itc = cmap.iterator();
			while (itc.hasNext()) {
				String prop = (String) itc.next();
				String pval = (String) super.getParameters(null).get(prop);
				// Only the proxy password is masked in the log; every other value, cookie values
				// included, is logged as is.
				LogHelper.d(TAG, prop + ":"
						+ (prop.equalsIgnoreCase(HTTPPROXYPASSWORD) ? "****" : pval));
				if (prop.equalsIgnoreCase(COOKIENAME)
						|| prop.equalsIgnoreCase(COOKIEVALUE)
						|| prop.equalsIgnoreCase(COOKIEPATH)
						|| prop.equalsIgnoreCase(COOKIEOVERWRITE)) {
					if (prop.equalsIgnoreCase(COOKIEVALUE)) {
						cookie.setValue(pval);
					}
					if (prop.equalsIgnoreCase(COOKIEPATH)) {
						cookie.setPath(pval);
					}
					if (prop.equalsIgnoreCase(COOKIEOVERWRITE)
							&& pval.equalsIgnoreCase("true")) {
						cookieoverwrite = true;
					}
				} else if (prop.equalsIgnoreCase(HTTPPROXYHOST)
						|| prop.equalsIgnoreCase(HTTPPROXYPORT)
						|| prop.equalsIgnoreCase(HTTPPROXYUSERNAME)
						|| prop.equalsIgnoreCase(HTTPPROXYPASSWORD)
						|| prop.equalsIgnoreCase(HTTPPROXYNTLMHOST)
						|| prop.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)) {
					// Proxy username, password and NTLM settings are only kept out of
					// customparameters here; authenticate and setProxyAuthentication read them
					// straight from the parameter map.
					if (prop.equalsIgnoreCase(HTTPPROXYUSERNAME)) {

					}
					if (prop.equalsIgnoreCase(HTTPPROXYPASSWORD)) {

					}
					if (prop.equalsIgnoreCase(HTTPPROXYNTLMHOST)) {

					}
					if (prop.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)) {

					}
					if (prop.equalsIgnoreCase(HTTPPROXYHOST)) {
						this.proxyhost = pval;
					}
					// An unparsable port is logged and leaves the previous value, which may come
					// from the http.proxyPort system property.
					if (prop.equalsIgnoreCase(HTTPPROXYPORT)) {
						try {
							this.proxyport = Integer.parseInt(pval);
						} catch (NumberFormatException e) {
							LogHelper.i(TAG, "Cannot load proxy port", e);
						}
					}
				} else if (prop.equalsIgnoreCase(MIMETYPES)) {
					this.getCustomFilenameMap().updateMap(pval);
				} else if (prop.equalsIgnoreCase(HTTPAUTHMETHOD)) {

				} else if (prop.equalsIgnoreCase(WEAKSSL)) {

				} else {
					customparameters.put(prop, pval);
				}
			}
		}

		// The proxy is applied only with a non-empty host and a port other than -1; e.g.
		// http.proxyHost=gw with http.proxyPort=3128 routes requests through gw:3128 over plain
		// http.
		if (proxyhost != null && proxyport != -1 && !proxyhost.equals("")) {
			LogHelper.i(TAG,
					"HTTP proxy enabled : " + this.proxyhost + ":" + proxyport);
			HttpHost proxy = new HttpHost(this.proxyhost, proxyport, "http");
			client.getParams()
					.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}

		if (iscookie) {
			// A null store from the client is replaced by a new BasicCookieStore, which is set
			// back on the client below.
			CookieStore store = client.getCookieStore();
			if (store == null) {
				store = new BasicCookieStore();
			}
			List cookies = store.getCookies();
			boolean iscookieexist = false;
			// Names are compared ignoring case, so a stored SESSION cookie blocks a configured
			// session cookie unless cookieoverwrite is set.
			if (cookies != null && cookies.size() > 0) {
				for (int i = 0; i < cookies.size(); i++) {
					if (((Cookie) cookies.get(i)).getName().equalsIgnoreCase(
							cookie.getName())) {
						iscookieexist = true;
						break;
					}
				}
			}
			if (!iscookieexist || cookieoverwrite) {
				store.addCookie(cookie);
			}
			// The browser-compatible cookie policy is applied only when a cookie was configured.
			HttpClientParams.setCookiePolicy(client.getParams(),
					CookiePolicy.BROWSER_COMPATIBILITY);
			client.setCookieStore(store);
		}
	}

	/**
	 * Resets proxyhost and proxyport from the http.proxyHost and http.proxyPort system properties;
	 * a missing or unparsable port stays -1, and a missing host leaves proxyhost null, which
	 * disables the proxy in init unless parameters supply one.
	 */
	protected void autoDetectProxy(URL url) {
		this.proxyhost = System.getProperty("http.proxyHost");
		this.proxyport = -1;
		if (System.getProperty("http.proxyPort") != null) {
			try {
				this.proxyport = Integer.parseInt(System
						.getProperty("http.proxyPort"));
			} catch (NumberFormatException e) {
				LogHelper.i(TAG, "Cannot load system proxy port: "
						+ e.getMessage());
			}
		}
		LogHelper.d(TAG, "Auto-detect proxy settings : http.proxyHost = "
				+ this.proxyhost);
		LogHelper.d(TAG, "Auto-detect proxy settings : http.proxyPort = "
				+ this.proxyport);

		if (this.proxyhost != null) {
			if (this.proxyhost.equals("")) {

			}
		}

		LogHelper.i(TAG, "Auto-detect proxy settings : host = " + this.proxyhost);
		LogHelper.i(TAG, "Auto-detect proxy settings : port = " + this.proxyport);

	}

	/**
	 * Returns the local machine's host name, or null when it cannot be resolved; serves as the
	 * NTLM host fallback.
	 */
	public String getHostname() {
		String s = null;
		try {
			s = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			LogHelper.i(TAG, "Cannot get hostname: " + e.getMessage());
		}
		return s;
	}

	/**
	 * Sends a HEAD request carrying every entry of header, overwriting same-named headers, and
	 * maps the response headers by name, so a repeated header keeps only its last value. A
	 * transport IOException is logged and rethrown wrapped in ClientException.
	 */
	public Map headInfo(String url, Map header) throws ClientException {
		Map response = new HashMap();
		HttpHead headpost = new HttpHead(url);
		HttpResponse res = null;
		int statuscode = 0;
		HttpEntity entity = null;
		try {
			if (header != null) {
				Set headerenum = header.keySet();
				Iterator it = headerenum.iterator();
				while (it.hasNext()) {
					String key = (String) it.next();
					String value = (String) header.get(key);
					headpost.setHeader(key, value);
				}
			}
			res = this.getClient().execute(headpost);
			statuscode = res.getStatusLine().getStatusCode();
			entity = res.getEntity();
		} catch (IOException e) {
			LogHelper.e(TAG, e.getMessage(), e);
			throw new ClientException(e);
		}
		LogHelper.i(TAG, "Head Status code = " + statuscode);
		// 404 counts as a normal answer but yields an empty map, while 200 and 204 yield the
		// headers; every other code throws.
		if (statuscode == 200 || statuscode == 404 || statuscode == 204) {
			if (statuscode != 404) {
				Header[] headers = res.getAllHeaders();
				if (headers != null && headers.length > 0) {
					for (int i = 0; i < headers.length; i++) {
						Header h = headers[i];
						String key = h.getName();
						String value = h.getValue();
						if (key == null || value == null) {
							continue;
						}
						response.put(key, value);
					}
				}
			}

			// The entity is drained on both paths so the client can reuse the connection before
			// this returns or throws.
			this.dropContent(entity);

			return response;
		} else {
			// The message defaults to the status line, e.g. HTTP/1.1 500 Internal Server Error,
			// but if the errorheader custom parameter names a header present in the response, that
			// header's value is used instead.
			String message = res.getStatusLine().toString();
			if (this.getCustomParameters() != null) {
				String errorheader = (String) this.getCustomParameters().get(
						ERRORHEADER);

				if (errorheader != null) {
					Header h = res.getFirstHeader(errorheader);
					if (h != null) {
						message = h.getValue();
					}
				}
			}

			this.dropContent(entity);

			throw new ClientException("server error", message);
		}
	}

	/**
	 * Reads the whole entity into memory in BUFFERSIZE chunks and decodes it with charset,
	 * defaulting to US-ASCII. Returns null for a null entity or null content stream, and also when
	 * reading or decoding fails, since the exception is only logged; an opened stream is always
	 * closed.
	 */
	protected String getResponseBodyAsString(HttpEntity entity, String charset) {
		String content = null;
		InputStream instream = null;
		try {
			if (entity != null) {
				if (charset == null) {
					charset = "US-ASCII";
				}
				instream = entity.getContent();
				if (instream != null) {
					int len;
					byte[] b = new byte[BUFFERSIZE];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while ((len = instream.read(b)) != -1) {
						bos.write(b, 0, len);
					}
					content = new String(bos.toByteArray(), charset);
				}
			}
		} catch (Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
		} finally {
			try {
				if (instream != null) {
					instream.close();
				}
			} catch (IOException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
		return content;
	}

	/**
	 * Drains the entity so its connection can be reused; a null entity is ignored and an
	 * IOException is only logged.
	 */
	protected void dropContent(HttpEntity entity) {
		try {
			if (entity != null) {
				entity.consumeContent();
			}
		} catch (IOException e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Runs only when authentication is auto. Each of at most three rounds probes the server URL,
	 * with GET if httpauthmethod is get and HEAD otherwise. Any status other than 401 or 407 ends
	 * the loop as success. On either of those, the round number (1 to 3) and a prefilled
	 * AuthenticationModel go to the inherited authenticate callback: a null answer ends the loop,
	 * and returned credentials are stored and applied before the next probe.
	 */
	public void authenticate() {
		if (this.getAuthentication() != null
				&& this.getAuthentication().equalsIgnoreCase("auto")) {
			for (int tries = 0; tries < 3; tries++) {
				HttpUriRequest httpmethodbase = null;
				String method = (String) super.getParameters(null).get(
						HTTPAUTHMETHOD);
				if (method != null && method.equalsIgnoreCase("get")) {
					httpmethodbase = new HttpGet(this.getServerUrl()
							.toExternalForm());
				} else {
					httpmethodbase = new HttpHead(this.getServerUrl()
							.toExternalForm());
				}
				HttpResponse res = null;
				int status = 0;
				try {
					res = this.getClient().execute(httpmethodbase);
					status = res.getStatusLine().getStatusCode();
					AuthenticationModel authmodel = new AuthenticationModel();
					if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
						authmodel.setHttp(true);
						authmodel.setProxy(true);
						// The server shown is the proxy host, with :port appended only for a
						// positive port, e.g. gw:3128.
						String proxyhost = this.proxyhost;
						if (this.proxyport > 0) {
							proxyhost += ":" + this.proxyport;
						}
						authmodel.setServer(proxyhost);
						String username = (String) super.getParameters(null)
								.get(HTTPPROXYUSERNAME);
						// Without a configured proxy username, the OS login name from user.name is
						// suggested.
						if (username == null) {
							username = System.getProperty("user.name");
						}
						authmodel.setUsername(username);
						String password = (String) super.getParameters(null)
								.get(HTTPPROXYPASSWORD);
						if (password != null) {
							authmodel.setPassword(password.toCharArray());
						}
						this.parseAuthenticateHeader(
								res.getFirstHeader("Proxy-Authenticate"),
								authmodel);
						// NTLM domain and host are filled only when the Proxy-Authenticate scheme
						// starts with ntlm; the host falls back to the local host name.
						if (authmodel.isNTLM()) {
							authmodel.setDomain((String) super.getParameters(
									null).get(HTTPPROXYNTLMDOMAIN));
							String hostname = (String) super.getParameters(null)
									.get(HTTPPROXYNTLMHOST);
							if (hostname == null) {
								hostname = this.getHostname();
							}
							authmodel.setHost(hostname);
						}
						PasswordAuthentication auth = this.authenticate(
								authmodel, tries + 1);
						// Accepted credentials are written back into the parameter map, which
						// setProxyAuthentication and later rounds read.
						if (auth != null) {
							super.getParameters(null).put(HTTPPROXYUSERNAME,
									auth.getUserName());
							super.getParameters(null).put(HTTPPROXYPASSWORD,
									new String(auth.getPassword()));
							if (authmodel.isNTLM()) {
								super.getParameters(null).put(
										HTTPPROXYNTLMDOMAIN,
										authmodel.getDomain());
								super.getParameters(null).put(
										HTTPPROXYNTLMHOST, authmodel.getHost());
							}
							this.setProxyAuthentication();
						} else {
							return;
						}
					} else if (status == HttpStatus.SC_UNAUTHORIZED) {
						// The URL's port is appended only when the URL names one explicitly, since
						// getPort returns -1 otherwise.
						String server = this.getServerUrl().getHost();
						if (this.getServerUrl().getPort() > 0) {
							server += ":" + this.getServerUrl().getPort();
						}
						authmodel.setServer(server);
						authmodel.setUsername(this.getUsername());
						if (this.getPassword() != null) {
							authmodel.setPassword(this.getPassword()
									.toCharArray());
						}
						authmodel.setHttp(true);
						authmodel.setProxy(false);
						this.parseAuthenticateHeader(
								res.getFirstHeader("WWW-Authenticate"),
								authmodel);
						PasswordAuthentication auth = this.authenticate(
								authmodel, tries + 1);
						// Server credentials go into the raw configuration's username and password
						// properties; setWWWAuthentication then installs whatever getUsername and
						// getPassword return.
						if (auth != null) {
							this.getRawConf()
									.getProperties()
									.setProperty("username",
											auth.getUserName());
							this.getRawConf()
									.getProperties()
									.setProperty("password",
											new String(auth.getPassword()));
							this.setWWWAuthentication();
						} else {
							return;
						}
					} else {
						return;
					}
				} catch (Exception ce) {
					// A failing round is only logged, and the loop goes on to the next of its
					// three rounds.
					LogHelper.e(TAG, ce.getMessage(), ce);
				}
			}
		}
	}

	/**
	 * Splits a challenge at realm=: the trimmed text before it is the scheme, and the rest minus
	 * its first and last characters is the realm. E.g. for Basic realm="files" the index is 6, the
	 * realm spans 13 to 18 giving files, and the scheme is Basic. A header without realm=, or one
	 * starting with it (index 0), leaves the model unchanged.
	 */
	protected void parseAuthenticateHeader(Header header,
			AuthenticationModel model) {
		if (header != null) {
			String h = header.getValue();
			if (h != null) {
				int index = h.indexOf("realm=");
				if (index > 0) {
					// the realm value is quoted: skip the opening and closing quote
					String realm = h.substring(index + "realm=".length() + 1,
							h.length() - 1);
					String scheme = h.substring(0, index).trim();
					model.setRealm(realm);
					model.setScheme(scheme);
					// The scheme is matched by prefix ignoring case, so NTLM and ntlm both mark
					// the model as NTLM.
					if (scheme.toLowerCase().startsWith("ntlm")) {
						model.setNTLM(true);
					}
				}
			}
		}
	}

	/**
	 * Registers the current username and password for the server host on any port, realm and
	 * scheme; nothing is set unless both are non-null.
	 */
	protected void setWWWAuthentication() {
		String username = this.getUsername();
		String password = this.getPassword();
		if (username != null && password != null) {
			UsernamePasswordCredentials cred = new UsernamePasswordCredentials(
					username, password);
			client
					.getCredentialsProvider()
					.setCredentials(
							new AuthScope(this.getServerUrl().getHost(), -1,
									AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
							cred);
			LogHelper.i(TAG, "HTTP credentials set");
		}
	}

	/**
	 * Builds proxy credentials from the parameter map: NTCredentials when an NTLM domain is
	 * present, with the local host name if no NTLM host is given, otherwise plain
	 * username/password credentials. They are scoped to proxyhost and proxyport with any realm and
	 * scheme, and set only when both username and password exist.
	 */
	protected void setProxyAuthentication() {
		if (super.getParameters(null) != null) {
			String username = (String) super.getParameters(null).get(
					HTTPPROXYUSERNAME);
			String password = (String) super.getParameters(null).get(
					HTTPPROXYPASSWORD);
			String domain = (String) super.getParameters(null).get(
					HTTPPROXYNTLMDOMAIN);
			String hostname = (String) super.getParameters(null).get(
					HTTPPROXYNTLMHOST);

			if (username != null && password != null) {
				@SuppressWarnings("unused")
				Credentials cred = null;
				if (domain != null) {
					if (hostname == null) {
						hostname = this.getHostname();
					}
					LogHelper.i(TAG, "Hostname for NTLM : " + hostname);
					cred = new NTCredentials(username, password, hostname,
							domain);
				} else {
					cred = new UsernamePasswordCredentials(username, password);
				}
				client.getCredentialsProvider().setCredentials(
						new AuthScope(this.proxyhost, this.proxyport,
								AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
						cred);
				LogHelper.i(TAG, "HTTP proxy credentials set");
			}
		}
	}

	/**
	 * Holds only parameters init did not recognise; empty until init runs.
	 */
	public HashMap getCustomParameters() {
		return customparameters;
	}

	public CustomFileNameMap getCustomFilenameMap() {
		return filenamemap;
	}

	/**
	 * Null until init has run.
	 */
	public HttpClient getClient() {
		return client;
	}

}
