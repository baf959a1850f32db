/*
 * Plain stand-in for the Firebase SDK class com.google.firebase.messaging.RemoteMessage.
 * Push delivery is a Google service that is not rebuilt here; this class holds only the members the
 * app calls, as a plain holder that a host or a test builds with what the message carries.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * @param from the sender (a sender id or "/topics/NAME")
     * @param messageId the message id
     * @param data the data payload; null is an empty payload
     * @param notification the notification part, or null for a data-only message
     */
    public RemoteMessage(String from, String messageId, Map<String, String> data, Notification notification) {
        this.from = from;
        this.messageId = messageId;
        this.data = (data != null) ? data : new HashMap<String, String>();
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * The data payload, never null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * The notification part of a message: what the system tray shows.
     */
    public static class Notification {

        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
