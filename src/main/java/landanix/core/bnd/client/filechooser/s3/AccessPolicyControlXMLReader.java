package landanix.core.bnd.client.filechooser.s3;

import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Entry point SAX Reader implementation in case when _we_ serialize objects to an XML file
 */
public class AccessPolicyControlXMLReader extends XMLFilterImpl {

	public AccessPolicyControlXMLReader() throws SAXException {
		super();
	}
	
	@Override
	public void parse(InputSource input) throws SAXException {
		// Any other InputSource throws ClassCastException; the reader turns an S3ACP into SAX
		// events rather than parsing text.
		AccessPolicyControlInputSource source = (AccessPolicyControlInputSource)input;		
		S3ACP acp = source.getS3ACP();
		ContentHandler handler = getContentHandler();

		handler.startDocument();
			
		// Begin whole element
		handler.startElement("", "", AccessControlPolicyHandler.ACCESSCONTROLPOLICY, null);

	    // Begin owner element - mandatory
		handler.startElement("", "", AccessControlPolicyHandler.OWNER, null);
		 
		// A null owner still yields an empty Owner element; the grantees list may be null or empty
		// and leaves an empty AccessControlList.
		setGrantee(acp.getOwner(), handler);
		 
		// End owner element
		handler.endElement("", "", AccessControlPolicyHandler.OWNER);
		
		// Begin access control list - mandatory
		handler.startElement("", "", AccessControlPolicyHandler.ACCESSCONTROLLIST, null);
		
		List<S3Grantee> grantees = acp.getGrantees();
		
		if (grantees != null && grantees.size() > 0) {
			for (S3Grantee grantee : grantees) {
			    // Begin Grant element - optional
				handler.startElement("", "", AccessControlPolicyHandler.GRANT, null);
					
			    // Begin Grantee element - optional
				AttributesImpl attributes = new AttributesImpl();
				
				String type = grantee.getType();
				
				// The xsi namespace declaration is passed as an attribute on each Grantee, so a
				// serializing handler writes it onto that element.
				attributes.addAttribute("http://www.w3.org/2001/XMLSchema-instance", 
										"xmlns:xsi", "xmlns:xsi", "CDDATA", "http://www.w3.org/2001/XMLSchema-instance");				
				// The xsi:type value goes out as given; a null type is not defaulted here, unlike
				// the parsing handler, which defaults missing types to CanonicalUser.
				attributes.addAttribute(null, "", AccessControlPolicyHandler.TYPE_ATT, "CDDATA", type);
				
				handler.startElement("", "", AccessControlPolicyHandler.GRANTEE, attributes);
					
				setGrantee(grantee, handler);
					
				// End grantee element
				handler.endElement("", "", AccessControlPolicyHandler.GRANTEE);					
							
			    // Begin Permission element - optional
				handler.startElement("", "", AccessControlPolicyHandler.PERMISSION, null);
				
				// Permission is always written as an element, empty when null, so round-tripping
				// keeps an empty string rather than null.
				setString(grantee.getPermission(), handler);
					
				// End permission element
				handler.endElement("", "", AccessControlPolicyHandler.PERMISSION);					 
					
				// End grant element
				handler.endElement("", "", AccessControlPolicyHandler.GRANT);				
			}
		}

		// End access control list
		handler.endElement("", "", AccessControlPolicyHandler.ACCESSCONTROLLIST);
		
		// End whole element
		handler.endElement("", "", AccessControlPolicyHandler.ACCESSCONTROLPOLICY);											
			
		handler.endDocument();
	}
	
	private void setGrantee(S3Grantee grantee, ContentHandler handler) throws SAXException {
		// Set the grantee metadata
		if (grantee != null) {
			String uri = grantee.getUri();
			String id = grantee.getId();
			String displayName = grantee.getDisplayName();
			
			// Fields that are null or empty are left out entirely, in the order URI, ID,
			// DisplayName.
			if (uri != null && uri.length() > 0) {
			    // Begin uri element - optional
				handler.startElement("", "", AccessControlPolicyHandler.URI, null);
				
				setString(uri, handler);
					
				// End uri element
				handler.endElement("", "", AccessControlPolicyHandler.URI);					
			}
							
			if (id != null && id.length() > 0) {
			    // Begin id element - optional
				handler.startElement("", "", AccessControlPolicyHandler.ID, null);
				
				setString(id, handler);
					
				// End id element
				handler.endElement("", "", AccessControlPolicyHandler.ID);					
			}		
						
			if (displayName != null && displayName.length() > 0) {
			    // Begin display name element - optional
				handler.startElement("", "", AccessControlPolicyHandler.DISPLAYNAME, null);
				
				setString(displayName, handler);
					
				// End display name element
				handler.endElement("", "", AccessControlPolicyHandler.DISPLAYNAME);						
			}
		}
	}

	private void setString(String data, ContentHandler handler) throws SAXException {
		if (data != null) {
	       	// Feed the text into the handler in a single chunk
			char[] dataArray = data.toCharArray();
				
			// The whole string goes in a single characters call, so a handler never has to join
			// chunks.
			handler.characters(dataArray, 0, dataArray.length);
        }
	}
}
