package com.google.firebase.messaging;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a pushed message (none arrive here).
 */
public final class RemoteMessage {
}
