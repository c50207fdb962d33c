package com.onesignal;

/** Stand-in for the push SDK's payload: only the body. */
public class OSNotificationPayload {
    public String body;
}
