/*
 * Checks that the stocks switch on the notifications screen starts on, that each click stores the
 * choice in preferences and subscribes to or unsubscribes from the news topic, and that a new
 * instance of the screen reads the stored choice back.
 */
package kz.brareno.brareno;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.brareno.brareno.account.NotificationsActivity;
import kz.brareno.brareno.helpers.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Test
    public void switchStoresChoiceAndNewsSubscription() {
        NotificationsActivity activity = Robolectric.setupActivity(NotificationsActivity.class);
        Switch stocks = activity.findViewById(R.id.stocksState);
        assertTrue(stocks.isChecked());

        stocks.performClick();
        assertFalse(PreferencesHelper.isReceiveNotifications(activity));
        assertFalse(FirebaseMessaging.getInstance().isSubscribed("news"));

        // A second activity shows the switch from the stored choice, not from its default.
        Switch reopened = Robolectric.setupActivity(NotificationsActivity.class).findViewById(R.id.stocksState);
        assertFalse(reopened.isChecked());
        reopened.performClick();
        assertTrue(PreferencesHelper.isReceiveNotifications(activity));
        assertTrue(FirebaseMessaging.getInstance().isSubscribed("news"));
    }
}
