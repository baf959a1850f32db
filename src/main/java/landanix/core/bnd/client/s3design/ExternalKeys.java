/*
 * Holds fixed string constants for the package: an application root folder, category and full
 * name, membership identifiers paired with their login endpoints, a remote folder, and the file
 * names of icons, a settings file and a login page under that folder. Three brace-wrapped key
 * strings close the set. Nothing here reads or changes them, and as compile-time constants they
 * are inlined where they are used.
 */
package landanix.core.bnd.client.s3design;

public class ExternalKeys
{
	public static final String APPROOT = "/Sales Corner/";
	public static final String APPCATEGORY = "BURNDY";
	public static final String APPFULLNAME = "Sales Corner";
	
	public static final String CUSTOMMEMBERSHIP = "CUSTOM";
	public static final String CUSTOMAUTHURL = "https://auth.example/applogin3/CUSTOMv2.aspx";
	
	public static final String NEMRAMEMBERSHIP = "NEMRA";
	public static final String NEMRAAUTHURL = "https://auth.example/applogin3/NEMRAv2.aspx";
        
        public static final String NAEDAUTHURL="https://auth.example/applogin3/NAEDv2.aspx"; 


	public static final String REMOTE_PATH = "/Android";
	
	public static final String REMOTE_ICON288 = "icon288.png"; 
	public static final String REMOTE_ICON72 = "icon72.png"; 
	public static final String REMOTE_ICON57 = "icon57.png"; 
	public static final String REMOTE_ICON32 = "icon32.png";   
	public static final String REMOTE_SETTINGS = "s3.cipher.properties";		
	public static final String REMOTE_LOGINHTML = "login.html";

	/**
	 * These brace-wrapped values are opaque to this class; no code shown here parses them.
	 */
	public static final String REMOTE_KI = "{AFC22FF25463B14D1EFD9763B5E205121E7C04FD23E1C245}";
	public static final String REMOTE_AK = "{2452861FFADAABBC27C460153A868707CC7141775C34E5916BA05B04528CAEF38BB4AFDA1DBF38550491AFACDE3CD8C7}";				
	public static final String REMOTE_BK = "{191DB24FE979C22310C6657785642C10347D4D2509CF509D}";	

}
