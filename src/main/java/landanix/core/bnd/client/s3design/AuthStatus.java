/*
 * Holds the outcome of an authentication exchange for an S3 connection: the HTTP status, a numeric
 * auth code and action, an optional version and reason, a quota, and read-only and read-write key
 * pairs. Callers fill it through setters and read it back through getters. hasRWCredential and
 * hasROCredential report whether a usable key pair is present, and asDump gives a one-line summary
 * of the status fields.
 */
package landanix.core.bnd.client.s3design;

// auth status for a S3 connection
public class AuthStatus
{	
	/**
	 * Values for authAction; a new instance starts at AUTH_ACTION_NONE.
	 */
	public static final int AUTH_ACTION_NONE = 0;
	public static final int AUTH_ACTION_DELETE = 1;
		
	// initial values
	private String        authVersion = null;
	private String        authReason = null;
	private int           authAction = AUTH_ACTION_NONE;
	/**
	 * The initial auth code is 2, not 0, so a fresh instance dumps as "0-2-0".
	 */
	private int           authCode = 2;
	private long          authQuota = 0L;
	private int           HTTPCode = 0;
	private String        authROKeyId = null;
        private String        authROAccessKey = null;
        private String        authRWKeyId = null;
        private String        authRWAccessKey = null;


	public String getAuthROKeyId() {
            return authROKeyId;
        }

        public void setAuthROKeyId(String authROKeyId) {
            this.authROKeyId = authROKeyId;
        }

        public String getAuthROAccessKey() {
            return authROAccessKey;
        }

        public void setAuthROAccessKey(String authROAccessKey) {
            this.authROAccessKey = authROAccessKey;
        }

        public String getAuthRWKeyId() {
            return authRWKeyId;
        }

        public void setAuthRWKeyId(String authRWKeyId) {
            this.authRWKeyId = authRWKeyId;
        }

        public String getAuthRWAccessKey() {
            return authRWAccessKey;
        }

        public void setAuthRWAccessKey(String authRWAccessKey) {
            this.authRWAccessKey = authRWAccessKey;
        }

	public String getAuthVersion() {
            return authVersion;
        }

        public void setAuthVersion(String authVersion) {
            this.authVersion = authVersion;
        }	
		
	public String getAuthReason() {
            return authReason;
        }

        public void setAuthReason(String authReason) {
            this.authReason = authReason;
        }

	public int getHTTPCode() {
            return HTTPCode;
        }

        public void setHTTPCode(int hTTPCode) {
            HTTPCode = hTTPCode;
        }

	public int getAuthCode() {
            return authCode;
        }

        public void setAuthCode(int authCode) {
            this.authCode = authCode;
        }

	public int getAuthAction() {
            return authAction;
        }

        public void setAuthAction(int authAction) {
            this.authAction = authAction;
        }		
	
	public long getAuthQuota() {
            return authQuota;
        }

        public void setAuthQuota(long authQuota) {
            this.authQuota = authQuota;
        }
		
	public boolean hasRWCredential() {
	  
          // A pair counts only when both the key id and the access key are non-null and non-empty;
          // an empty string on either side gives false.
          return (getAuthRWKeyId()!=null 
                  && getAuthRWKeyId().length()>0 
                  && getAuthRWAccessKey()!=null
                  && getAuthRWAccessKey().length()>0);
	}
	
	public boolean hasROCredential() {
	  
	  return (getAuthROKeyId()!=null 
	              && getAuthROKeyId().length()>0 
	              && getAuthROAccessKey()!=null
	              && getAuthROAccessKey().length()>0);
	}
	
	// compact dump of the status
	public String asDump() {
	  // Fields are joined with "-", and version and reason are added only when non-null. For
	  // example, HTTP 200, code 0, action 1 and version "v2" with no reason give "200-0-1-v2".
	  String dump = this.HTTPCode+"-"+this.authCode+"-"+this.authAction;	
	  
          if( authVersion!=null ) {
            dump = dump+"-"+this.authVersion;
          }
          
          if( authReason!=null ) {
            dump = dump+"-"+this.authReason;
          }
          
          return dump;
	}
}
