/*
 * Hooks into Firebase instance-ID token refreshes, and the callback takes no action.
 */
package kz.brareno.brareno.fcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
    }
}
