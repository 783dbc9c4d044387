package com.google.firebase.messaging;

/**
 * Stand-in for Firebase's push message: a() is the sender, b() the notification part, whose a()
 * is the body. A message without a body carries data only, and b() is null.
 */
public final class RemoteMessage {
    private final String from;
    private final Notification notification;

    public RemoteMessage(String from, String body) {
        this.from = from;
        this.notification = body == null ? null : new Notification(body);
    }

    public final String a() {
        return from;
    }

    public final Notification b() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public final String a() {
            return body;
        }
    }
}
