/*
 * Talks to SharePoint REST endpoints with a bearer token that is fetched on demand and then reused
 * by the instance. initialize calls getAccessToken only while no token is held. getAccessToken
 * reads tenant and client ids from a challenge header and trades them, with the client secret, for
 * a token at the OAuth endpoint. applyHeaders attaches that token to a request. ListFoldAsync
 * fills one of the listing templates, runs the request and turns each JSON result into an
 * SPRemoteTFile. Failed or non-200 responses produce null or empty results rather than exceptions,
 * while network and JSON errors propagate.
 */
package landanix.core.bnd.client.filechooser.sharepoint;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import landanix.core.bnd.client.filechooser.TFile;
import landanix.core.bnd.client.http.OptimizedHttpClientFactory;
import landanix.core.bnd.client.util.Conf;
import landanix.core.bnd.client.util.LogHelper;

public class SharePointClient {

    /**
     * MessageFormat templates: {0} is the site ending in "/", {1} a server-relative path; quoted
     * braces ('{' and '}') are literal braces in the JSON payloads.
     */
    public static final String DOWNLOAD_FILE_API = "{0}_api/Web/GetFileByServerRelativeUrl(''{1}'')/$value";
    /**
     * Used with LIST_FOLDER_API as the api argument of ListFoldAsync; the two differ only in the
     * collection they read.
     */
    public static final String LIST_FILES_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/Files";
    public static final String LIST_FOLDER_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/Folders";
    public static final String MKDIR_API = "{0}_api/web/folders";
    /**
     * Example: with {0} = "/sites/x/new" it yields {"__metadata": {"type": "SP.Folder" },
     * "ServerRelativeUrl": "/sites/x/new"}.
     */
    public static final String MKDIR_PAYLOAD_API = "'{'\"__metadata\": '{'\"type\": \"SP.Folder\" '}', \"ServerRelativeUrl\": \"{0}\"'}'";
    public static final String TENANT = "{0}_vti_bin/client.svc/";
    /**
     * The system property can replace the token endpoint; {0} receives the tenant id parsed from
     * the challenge.
     */
    public static final String OAUTH = System.getProperty("sharepoint.oauth.url", "https://accounts.accesscontrol.windows.net/{0}/tokens/OAuth/2");
    public static final String RENAME_FOLDER_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/ListItemAllFields";
    /**
     * {0} is the list item type and {1} the new name, which fills both Title and FileLeafRef.
     */
    public static final String RENAME_PAYLOAD_API = "'{'\"__metadata\": '{'\"type\": \"{0}\" '}', \"Title\": \"{1}\", \"FileLeafRef\": \"{1}\"'}'";
    public static final String COPY_FILE_API = "{0}_api/web/GetFileByServerRelativeUrl(''{1}'')/copyTo(''{2}'')";
    public static final String UPLOAD_FILE_API = "{0}_api/web/GetFolderByServerRelativeUrl(''{1}'')/Files/Add(url=''{2}'', overwrite=true)";
    public static final String DELETE_FILE_API = "{0}_api/web/GetFileByServerRelativeUrl(''{1}'')";
    public static final String DELETE_FOLDER_API = "{0}_api/web/GetFOlderByServerRelativeUrl(''{1}'')";
    public static final String SHARE_FILE_API = "{0}_api/Web/GetFileByServerRelativeUrl(''{1}'')/GetPreAuthorizedAccessUrl(24)";
    /**
     * Charset name used both for the form-encoded token request and for reading response bodies.
     */
    public static final String ENCODING = "UTF8";

    private static final String TAG = SharePointClient.class.getName();

    private String clientId = null;
    private String clientSecret = null;
    private String site = null;
    private String accessToken = null;

    private DefaultHttpClient httpClient = null;

    /**
     * site must not be null, because endsWith is called on it.
     */
    public SharePointClient(String clientId, String clientSecret, String site) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.site = site;
        // The templates put {0} directly before "_api" or "_vti_bin", so the site needs a trailing
        // slash; for example "host/sites/x" becomes "host/sites/x/".
        if (!this.site.endsWith("/")) {
            this.site = this.site + "/";
        }
    }

    public DefaultHttpClient getHttpClient() {
        // Falls back to the shared client from OptimizedHttpClientFactory whenever no client is
        // held in the field.
        return (httpClient == null) ? OptimizedHttpClientFactory.getInstance().getClient() : httpClient;
    }

    private String getAccessToken() throws Exception {
        String accessToken = null;
        //Auth
        DefaultHttpClient client = getHttpClient();
        String tenantPath = java.text.MessageFormat.format(TENANT, site);
        // Parsed only so that its host can go into the resource parameter below.
        URL tenantUrl = new URL(tenantPath);
        LogHelper.d(TAG, "Get SharePoint token: " + tenantPath);
        HttpGet request = new HttpGet(tenantPath);
        // Only the www-authenticate header of this response is read; its body and status are
        // ignored.
        request.setHeader("Authorization", "Bearer ");
        HttpResponse response = client.execute(request);
        Header header = response.getFirstHeader("www-authenticate");
        String headerValue = null;
        if (header != null) {
            headerValue = header.getValue();
        }
        String tenantId = null;
        String target = null;
        if (headerValue != null && headerValue.length() > 0) {
            // The limit -1 keeps empty fields, and each trimmed field is matched by prefix; for
            // example Bearer realm="t1" yields tenantId t1.
            String[] fields = headerValue.split(",", -1);
            for (String field : fields) {
                field = field.trim();
                if (field.startsWith("Bearer realm=")) {
                    // The +1 and -1 trim the opening and the trailing quote from each value; this
                    // depends on the exact shape of the challenge.
                    tenantId = field.substring("Bearer realm=".length() + 1, field.length() - 1);
                } else if (field.startsWith("client_id=")) {
                    target = field.substring("client_id=".length() + 1, field.length() - 1);
                }
            }
        }
        LogHelper.d(TAG, "Loading TenantId: " + tenantId);
        // If either id is missing, no token request is made and null is returned, so initialize
        // reports false.
        if (tenantId != null && tenantId.length() > 0 && target != null && target.length() > 0) {
            String OAuthUrl = java.text.MessageFormat.format(OAUTH, tenantId);
            List<org.apache.http.NameValuePair> nameValuePairs = new ArrayList<org.apache.http.NameValuePair>();
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("grant_type", "client_credentials"));
            // Example: clientId "c" and tenant "r" give "c@r"; target "t" and host "h" give the
            // resource "t/h@r".
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("client_id", java.text.MessageFormat.format("{0}@{1}", clientId, tenantId)));
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("client_secret", clientSecret));
            nameValuePairs.add(new org.apache.http.message.BasicNameValuePair("resource", java.text.MessageFormat.format("{0}/{1}@{2}", target, tenantUrl.getHost(), tenantId)));
            HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, ENCODING);
            HttpPost post = new HttpPost(OAuthUrl);
            post.setEntity(entity);
            response = client.execute(post);
            int code = response.getStatusLine().getStatusCode();
            LogHelper.d(TAG, "OAuth: " + code);
            // A non-200 status, an empty body or a missing access_token yields null without an
            // exception.
            if (code == HttpStatus.SC_OK) {
                entity = response.getEntity();
                String responseBody = null;
                if (entity != null) {
                    responseBody = Conf.getResponseBodyAsString(entity, ENCODING);
                    if (responseBody != null && responseBody.length() > 0) {
                        JSONObject object = new JSONObject(responseBody);
                        if (!object.isNull("access_token")) {
                            accessToken = object.getString("access_token");
                        }
                    }
                }
            }
        }
        return accessToken;
    }

    public List<TFile> ListFoldAsync(String path, String api, int type) throws Exception {
        List<TFile> myFolders = new ArrayList<TFile>();
        DefaultHttpClient client = getHttpClient();
        URL webSite = new URL(site);
        // The site's own path is put in front of the caller's path, for example "/sites/x/" +
        // "docs". The result is normalized, run through encodePath and placed in {1}.
        String uri = java.text.MessageFormat.format(api, site, encodePath(Conf.normalizeRemotePath(webSite.getPath() + path)));
        LogHelper.d(TAG, "List API: " + uri);
        HttpGet request = new HttpGet(uri);
        // This may trigger the token fetch first; if no token is available, the request goes out
        // without Authorization or Accept.
        applyHeaders(request);
        HttpResponse response = client.execute(request);
        int code = response.getStatusLine().getStatusCode();
        LogHelper.d(TAG, "List API: " + code);
        // Any status other than 200 returns the empty list.
        if (code == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            String responseBody = null;
            if (entity != null) {
                responseBody = Conf.getResponseBodyAsString(entity, ENCODING);
                if (responseBody != null && responseBody.length() > 0) {
                    JSONObject object = new JSONObject(responseBody);
                    // Expects the verbose OData shape that applyHeaders asks for; a missing d or
                    // results throws JSONException.
                    JSONObject dObject = object.getJSONObject("d");
                    JSONArray jArray = dObject.getJSONArray("results");
                    // Z accepts only numeric offsets such as +0000, so a trailing UTC letter is
                    // rewritten first; an unparsable date throws and aborts the whole listing.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = (JSONObject) jArray.get(i);
                        String name = jObject.getString("Name");
                        long time = -1;
                        String modified = jObject.getString("TimeLastModified");
                        if (modified.endsWith("Z")) {
                            modified = modified.substring(0, modified.length() - 1) + "+0000";
                        }
                        Date date = sdf.parse(modified);
                        if (date != null) {
                            time = date.getTime();
                        }
                        int len = -1;
                        if (!jObject.isNull("Length")) {
                            // A null Length leaves -1. The cast to int keeps only the low 32 bits
                            // of values above Integer.MAX_VALUE.
                            len = (int) Conf.getLong(jObject.getString("Length"));
                        }

                        // Entries named "forms" in any letter case are skipped. Every kept entry
                        // gets the caller's type, so the caller pairs the type with the matching
                        // api template.
                        if (name != null && !"forms".equals(name.toLowerCase())) {
                            myFolders.add(new SPRemoteTFile(Conf.normalizeRemotePath(path + "/" + name), name, time, len, type));
                        }
                    }
                }
            }
        }
        return myFolders;
    }

    public void applyHeaders(HttpRequest request) throws Exception {
        if (initialize()) {
            // Accept asks for verbose OData, which is the d/results shape ListFoldAsync parses.
            request.setHeader("Authorization", "Bearer " + accessToken);
            request.setHeader("Accept", "application/json;odata=verbose");
        }
    }

    public boolean initialize() throws Exception {
        // A fetch that fails leaves the field null, so the next call tries again; once a token is
        // set, it is never fetched again.
        if (accessToken == null || accessToken.length() == 0) {
            accessToken = getAccessToken();
        }
        return accessToken != null;
    }

    public String encodePath(String path) {
        // Returns the path unchanged, so paths reach the templates unencoded.
        return path;
    }
}
