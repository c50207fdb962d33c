package com.onesignal;

/** Stand-in for the push SDK's received notification: the text that was sent to this device. */
public class OSNotification {
    public final OSNotificationPayload payload;

    OSNotification(String body) {
        payload = new OSNotificationPayload();
        payload.body = body;
    }
}
