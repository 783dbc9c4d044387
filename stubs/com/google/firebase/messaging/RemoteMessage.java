package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's push message: the sender and the notification part, which holds the
 * body. A message without a body carries data only, and getNotification() is null.
 */
public final class RemoteMessage {
    private final String from;
    private final Notification notification;

    public RemoteMessage(String from, String body) {
        this.from = from;
        this.notification = body == null ? null : new Notification(body);
    }

    public final String getFrom() {
        return from;
    }

    public final Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public final String getBody() {
            return body;
        }
    }
}
