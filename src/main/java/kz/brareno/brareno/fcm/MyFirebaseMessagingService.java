/*
 * Receives Firebase Cloud Messaging messages, and onMessageReceived does nothing with any incoming
 * message.
 */
package kz.brareno.brareno.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
