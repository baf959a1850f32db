/*
 * Plain stand-in for the Firebase SDK class com.google.firebase.iid.FirebaseInstanceId.
 * Push delivery and its registration tokens are a Google service that is not rebuilt here; this
 * class holds only the member the app calls (getInstance().getToken()) and the token that whatever
 * plays the push service's part (a host or a test) has delivered with setToken.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile String token = null;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The registration token of this installation, or null while none has been delivered (the app
     * then registers nothing with its backend).
     */
    public String getToken() {
        return token;
    }

    /**
     * Delivers the registration token, as the push service does.
     */
    public void setToken(String token) {
        this.token = token;
    }
}
