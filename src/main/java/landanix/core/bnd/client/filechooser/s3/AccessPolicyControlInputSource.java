package landanix.core.bnd.client.filechooser.s3;

import org.xml.sax.InputSource;

/**
 * Dummy InputSource extension class to hold the ACP elements as requested object
 * by the XMLReader.
 */
public class AccessPolicyControlInputSource extends InputSource {
	/**
	 * Carries the object tree in place of a byte or character stream, so only
	 * AccessPolicyControlXMLReader can parse it.
	 */
	private S3ACP acp = null;

	public AccessPolicyControlInputSource(S3ACP acp) {
	    this.acp = acp;
	}
	
	public S3ACP getS3ACP() {
		return acp;
	}
}
