/*
 * Holds an access control list: one owner grantee and a list of further grantees, which starts
 * empty and is handed out directly so that callers add to it. The constants give the permission
 * names and the URIs of the predefined grantee groups.
 */
package landanix.core.bnd.client.filechooser.s3;

import java.util.ArrayList;
import java.util.List;

public class S3ACP {
    public static final String FULL_CONTROL
            = "FULL_CONTROL";
    public static final String WRITE_PERMISSION
            = "WRITE";
    public static final String WRITE_ACP_PERMISSION
            = "WRITE_ACP";
    public static final String READ_PERMISSION
            = "READ";
    public static final String READ_ACP_PERMISSION
            = "READ_ACP";

    /**
     * Group URIs that identify predefined grantee groups rather than single accounts.
     */
    public static final String ALL_USERS_URI =
        "http://acs.amazonaws.com/groups/global/AllUsers";
    public static final String AUTHENTICATED_USERS_URI =
        "http://acs.amazonaws.com/groups/global/AuthenticatedUsers";
    public static final String LOG_DELIVERY_URI =
        "http://acs.amazonaws.com/groups/s3/LogDelivery";

    private S3Grantee        owner = null;
    private List<S3Grantee> grantees = null;

    public S3ACP() {
        grantees = new ArrayList<S3Grantee>();
    }

    public S3Grantee getOwner() {
        return owner;
    }

    public void setOwner(S3Grantee o) {
        owner = o;
    }

    public List<S3Grantee> getGrantees() {
        return grantees;
    }
}
