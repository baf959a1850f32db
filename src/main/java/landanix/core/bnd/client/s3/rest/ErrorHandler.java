/*
 * Pulls the Code and Message text out of an XML error body as a SAX parser walks it, so callers
 * read getCode and getMessage once parsing is done. Each start tag opens a fresh buffer, character
 * events fill it, and the matching end tag copies it into the field. If an element repeats, the
 * later one overwrites the earlier value.
 */
package landanix.core.bnd.client.s3.rest;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ErrorHandler extends DefaultHandler {

    public static final String CODE = "Code";
    public static final String MESSAGE = "Message";
    private boolean storeChars = false;
    private StringBuffer content = null;
    private String code = null;
    private String message = null;


    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public void startElement(String uri, String localName,
                             String qName, Attributes attributes) {

        content = new StringBuffer();
        storeChars = true;
    }

    public void endElement(String uri, String localName, String qName) {

        // Names match case-insensitively, so "code" or "CODE" also count; all other elements are
        // ignored.
        if (localName.equalsIgnoreCase(CODE)) {
            if (content != null) {
                code = content.toString();
            }
        } else if (localName.equalsIgnoreCase(MESSAGE)) {
            if (content != null) {
                message = content.toString();
            }
        }

        storeChars = false;
    }

    public void characters(char ch[], int start, int length) {
        if (storeChars) {
            if (content != null) {
                content.append(new String(ch, start, length));
            }
        }
    }
}
