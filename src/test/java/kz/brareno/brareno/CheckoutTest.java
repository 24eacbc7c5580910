/*
 * Runs checkout in CheckoutActivity and the MapActivity location picker against the server that
 * ShopServerRule provides. Cart items are fetched from the server and stored through
 * DatabaseHelper before the screen is used. One test checks that a signed-in checkout is
 * prefilled, that sending empties the cart, and that the order appears in the history. Another
 * checks that a send is refused with an empty cart or with no payment method. The map test
 * replaces Geocoder with GeocoderShadow, whose static RESULT list decides whether an address is
 * found.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.call;
import static kz.brareno.brareno.ShopServerRule.dialog;
import static kz.brareno.brareno.ShopServerRule.signIn;
import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.model.LatLng;

import kz.brareno.brareno.account.order.Order;
import kz.brareno.brareno.account.order.OrderStatus;
import kz.brareno.brareno.cart.CheckoutActivity;
import kz.brareno.brareno.cart.MapActivity;
import kz.brareno.brareno.good.Pagination;
import kz.brareno.brareno.good.Product;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ServerHelper;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    /** Robolectric's own ShadowGeocoder is final and per instance; MapActivity makes its own Geocoder. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static, so it is shared by every Geocoder and keeps its contents between tests.
         * mapPickerReturnsPointAndAddress clears it first.
         */
        static final List<Address> RESULT = new ArrayList<>();

        /**
         * Reports a geocoder as available, so MapActivity goes on to ask it for an address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and the limit and returns a copy of RESULT, which is empty until
         * a test adds to it.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return new ArrayList<>(RESULT);
        }
    }

    /**
     * Fetches the product by id from the server, so the cart holds the server's data for it.
     */
    static void addToCart(int productId) throws Exception {
        Product product = call(cb -> ServerHelper.getInstance().getProduct(productId, cb));
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addProductToCart(product);
    }

    static void fillAddress(Activity activity) {
        ((EditText) activity.findViewById(R.id.fio)).setText("Ann Buyer");
        ((EditText) activity.findViewById(R.id.phone)).setText("+7 700 111 22 33");
        ((EditText) activity.findViewById(R.id.address)).setText("7 New Street");
    }

    /**
     * DOWN and UP at the same time and point make a tap with no movement.
     */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
    }

    @Test
    public void signedInCheckoutSendsOrder() throws Exception {
        // The token is kept to read the order history after sending.
        String token = signIn();
        addToCart(1);
        addToCart(1);
        CheckoutActivity activity = Robolectric.setupActivity(CheckoutActivity.class);
        EditText email = activity.findViewById(R.id.email);
        // The e-mail is prefilled from the signed-in user, which arrives later, so this polls for
        // it.
        waitFor(() -> "demo@example.com".equals(email.getText().toString()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinnerContainer).getVisibility());
        // Waiting for the name prefill before fillAddress keeps a late prefill from landing on top
        // of the typed values.
        waitFor(() -> "Dana Demo".equals(((EditText) activity.findViewById(R.id.fio)).getText().toString()));

        fillAddress(activity);
        activity.findViewById(R.id.bankCard).performClick();
        activity.findViewById(R.id.send).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The new order is number 1004. Afterwards the cart reads back as null, so it was emptied.
        assertEquals("Thank you! Your order No. 1004 has been accepted", dialog());
        assertNull(DatabaseHelper.getInstance(activity).getCartProducts());

        // The first page of in-processing orders lists 1004 ahead of the earlier 1003.
        Pagination<Order[]> page = call(cb -> ServerHelper.getInstance().getOrdersHistory(token, 1, OrderStatus.IN_PROCESSING, cb));
        assertEquals(1004, page.getData()[0].getOrderNumber());
        assertEquals(1003, page.getData()[1].getOrderNumber());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void refusesEmptyCartAndMissingPaymentMethod() throws Exception {
        CheckoutActivity activity = Robolectric.setupActivity(CheckoutActivity.class);
        // Send starts disabled before any address field is filled.
        assertFalse(activity.findViewById(R.id.send).isEnabled());
        fillAddress(activity);
        activity.findViewById(R.id.cash).performClick();
        activity.findViewById(R.id.send).performClick();
        // With a payment method chosen but an empty cart, the send is refused with the empty-cart
        // message.
        assertEquals(activity.getString(R.string.cart_empty), dialog());

        // The cart is filled while the screen is open, and the next send sees that product.
        addToCart(2);
        ((RadioGroup) activity.findViewById(R.id.paymentMethod)).clearCheck();
        activity.findViewById(R.id.send).performClick();
        assertEquals(activity.getString(R.string.enter_payment_method), dialog());
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof AlertDialog));
        // The refused sends leave the one product in the cart.
        assertEquals(1, DatabaseHelper.getInstance(activity).getCartProducts().length);
    }

    @Test
    @Config(shadows = GeocoderShadow.class)
    public void mapPickerReturnsPointAndAddress() throws Exception {
        // With RESULT empty, the first save finds no address.
        GeocoderShadow.RESULT.clear();
        CheckoutActivity checkout = Robolectric.setupActivity(CheckoutActivity.class);
        EditText address = checkout.findViewById(R.id.address);
        // The field must be laid out for getRight to give a useful point.
        waitFor(() -> address.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP near the field's right end is what starts MapActivity for a result.
        address.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, address.getRight() - 1, 10, 0));
        ShadowActivity.IntentForResult started = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(MapActivity.class.getName(), started.intent.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, started.intent).setup().get();
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        waitFor(() -> mapView.getWidth() > 0);
        // Taps 100 px right of the map's centre. The point's longitude is then checked only
        // against a lower bound, and its latitude to within 0.001.
        tap(mapView, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f);

        shadowOf(map).clickMenuItem(R.id.save);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // With no geocoder result, saving shows the cant-get-address message and the map stays
        // open.
        assertEquals(map.getString(R.string.cant_get_address), dialog());
        assertFalse(map.isFinishing());

        Address found = new Address(Locale.getDefault());
        found.setAddressLine(0, "1 Map Square");
        GeocoderShadow.RESULT.add(found);
        shadowOf(map).clickMenuItem(R.id.save);
        waitFor(map::isFinishing);
        Intent result = shadowOf(map).getResultIntent();
        LatLng point = MapActivity.extractLocation(result);
        assertEquals(42.343, point.latitude, 0.001);
        assertTrue(point.longitude > 69.59);

        // Hands the map's result back to the checkout under the original request intent.
        shadowOf(checkout).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("1 Map Square", address.getText().toString());
    }
}
