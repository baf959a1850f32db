/*
 * Holds the details of one authentication prompt as plain mutable properties that a caller fills
 * in with setters and reads back with getters. Every field starts false or null, and no setter
 * checks its value or ties it to another field. So http, proxy and ntlm can be set in any
 * combination, and readers must test for null themselves.
 */
package landanix.core.bnd.client.core;

/**
 * What an authentication request asks for: an HTTP server or proxy challenge, with the server,
 * the known credentials, and the realm and scheme of the challenge (NTLM adds domain and host).
 */
public class AuthenticationModel
{

    private boolean http = false;
    private boolean proxy = false;
    private String server = null;
    private String username = null;
    /**
     * The array is stored and returned by reference, not copied, so clearing it after use also
     * clears it here.
     */
    private char[] password = null;
    private String realm = null;
    private String scheme = null;
    /**
     * Nothing here ties domain and host to this flag; they are stored and returned whatever it
     * holds.
     */
    private boolean ntlm = false;
    private String domain = null;
    private String host = null;

    public AuthenticationModel()
    {
        super();
    }

    public boolean isHttp()
    {
        return http;
    }

    public void setHttp(boolean http)
    {
        this.http = http;
    }

    public boolean isProxy()
    {
        return proxy;
    }

    public void setProxy(boolean proxy)
    {
        this.proxy = proxy;
    }

    public String getServer()
    {
        return server;
    }

    public void setServer(String server)
    {
        this.server = server;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public char[] getPassword()
    {
        return password;
    }

    public void setPassword(char[] password)
    {
        this.password = password;
    }

    public String getRealm()
    {
        return realm;
    }

    public void setRealm(String realm)
    {
        this.realm = realm;
    }

    public String getScheme()
    {
        return scheme;
    }

    public void setScheme(String scheme)
    {
        this.scheme = scheme;
    }

    public boolean isNTLM()
    {
        return ntlm;
    }

    public void setNTLM(boolean ntlm)
    {
        this.ntlm = ntlm;
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }
}
