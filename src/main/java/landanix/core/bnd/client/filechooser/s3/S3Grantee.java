/*
 * Holds one grantee as plain values. The constructor fixes the id, display name, uri and type, and
 * the permission is attached afterwards through setPermission.
 */
package landanix.core.bnd.client.filechooser.s3;

/**
 * One grantee of an access control list (or its owner): a canonical user (id, display name) or a
 * group (uri), with its xsi:type and the permission granted to it.
 */
public class S3Grantee {

    private String id = null;
    private String displayName = null;
    private String uri = null;
    private String type = null;
    /**
     * Stays null until setPermission is called, because the constructor never sets it.
     */
    private String permission = null;

    public S3Grantee(String id, String displayName, String uri, String type) {
        this.id = id;
        this.displayName = displayName;
        this.uri = uri;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUri() {
        return uri;
    }

    public String getType() {
        return type;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
