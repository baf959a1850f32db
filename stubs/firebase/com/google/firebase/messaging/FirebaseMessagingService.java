/*
 * Plain stand-in for the Firebase SDK class com.google.firebase.messaging.FirebaseMessagingService.
 * Push delivery is a Google service that is not rebuilt here; this class holds only the members the
 * app calls or overrides. Whatever plays the push service's part (a host or a test) delivers a
 * token by calling onNewToken and a message by calling onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /**
     * Called when the push service gives this installation a new registration token.
     */
    public void onNewToken(String token) {
    }

    /**
     * Called when a push message arrives for this installation.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
