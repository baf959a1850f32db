/*
 * Builds an S3ACP from AccessControlPolicy XML as SAX events arrive. Every element start resets
 * the text buffer, and the ends of ID, DisplayName, URI and Permission copy that text into fields.
 * The end of Owner turns those fields into the policy owner, and the end of Grantee builds a
 * grantee that is held until Grant ends, when it gets its permission and is appended to the policy
 * list. Elements are matched by localName, ignoring case, and the policy object exists only after
 * the root element starts.
 */
package landanix.core.bnd.client.filechooser.s3;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Helper class providing a SAX handler to parse the Amazon S3 API XML output data into an
 * Access Policy Control List object.
 */
public class AccessControlPolicyHandler extends DefaultHandler {

    /**
     * AccessPolicyControlXMLReader emits these same names, so writing and parsing stay in step.
     */
    public static final String ACCESSCONTROLPOLICY = "AccessControlPolicy";
    public static final String ACCESSCONTROLLIST = "AccessControlList";
    public static final String OWNER = "Owner";
    public static final String GRANTEE = "Grantee";
    public static final String GRANT = "Grant";
    public static final String ID = "ID";
    public static final String URI = "URI";    
    public static final String DISPLAYNAME = "DisplayName";
    public static final String PERMISSION = "Permission";
	/**
	 * Looked up by qualified name, so the attribute is found only when the document uses the
	 * literal prefix xsi.
	 */
	public static final String TYPE_ATT = "xsi:type";	
    
    /**
     * Per-grantee state, cleared at each Owner or Grantee start; a Permission must therefore
     * follow its Grantee inside a Grant, or it is erased.
     */
    private String id = null;
    private String displayName = null;
    private String granteeUri = null;
    private String type = null;
    private String permission = null;
    private S3Grantee grantee = null;
    
	/**
	 * Text collects only between an element start and the next start or end, so whitespace between
	 * sibling tags is dropped.
	 */
	private boolean storeChars = false;
	private StringBuffer content = null;
    
    private S3ACP acp = null;

    public S3ACP getACP() {
		return acp;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Initialize handling
		content = new StringBuffer();
		storeChars = true;
		
	    if (localName.equalsIgnoreCase(AccessControlPolicyHandler.ACCESSCONTROLPOLICY)) {
	    	// Owner and Grant handling write into this object, so the root element must open
	    	// before them.
	    	acp = new S3ACP();
	    } else if (localName.equalsIgnoreCase(AccessControlPolicyHandler.GRANTEE) ||
	    		   localName.equalsIgnoreCase(AccessControlPolicyHandler.OWNER)) {
	    	type = null;
	    	displayName = null;
	    	id = null;
	    	granteeUri = null;
	    	permission = null;
	    	grantee = null;
        	
        	if (attributes != null) {
        		// Read the grantee/owner type attribute
        		type = attributes.getValue(AccessControlPolicyHandler.TYPE_ATT);
        	}
	    }
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
        if (localName.equalsIgnoreCase(AccessControlPolicyHandler.ID)) {
           if (content != null) {
        	   id = content.toString();
           }
		} else if (localName.equalsIgnoreCase(AccessControlPolicyHandler.DISPLAYNAME)) {
           if (content != null) {
        	   displayName = content.toString();
           }
		} else if (localName.equalsIgnoreCase(AccessControlPolicyHandler.URI)) {
	           if (content != null) {
	        	   granteeUri = content.toString();
	           }
		} else if (localName.equalsIgnoreCase(AccessControlPolicyHandler.PERMISSION)) {
	           if (content != null) {
	        	   permission = content.toString();
	           }
		} else if (localName.equalsIgnoreCase(AccessControlPolicyHandler.OWNER)) {
		    // A missing xsi:type becomes CanonicalUser, so an Owner with only ID and DisplayName
		    // gets that type.
		    if (type == null) {
		    	// Default the grantee type to CanonicalUser
		    	type = "CanonicalUser";
		    }
		    
			S3Grantee owner = new S3Grantee(id, displayName, granteeUri, type);

			// Register this owner in the ACP
			acp.setOwner(owner);
		} else if (localName.equalsIgnoreCase(AccessControlPolicyHandler.GRANTEE)) {
		    if (type == null) {
		    	// Default the grantee type to CanonicalUser
		    	type = "CanonicalUser";
		    }
		    
			grantee = new S3Grantee(id, displayName, granteeUri, type);
		} else if (localName.equalsIgnoreCase(AccessControlPolicyHandler.GRANT)) {
		    // Skips the Grant when no grantee has been built since the last Owner or Grantee
		    // start.
		    if (grantee != null) {
		    	grantee.setPermission(permission);
		    	
		    	// Add this grantee to the ACP
		    	acp.getGrantees().add(grantee);
		    }
		}
		
		// Reset handling
		storeChars = false;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
        // SAX may split one text node, for example a permission value delivered as "FULL_" then
        // "CONTROL", so the chunks are appended to form the whole value.
        if (storeChars && content != null) {
        	content.append(new String(ch, start, length));
        }
    }
}
