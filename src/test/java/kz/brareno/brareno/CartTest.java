/*
 * Exercises the cart that DatabaseHelper keeps and the cart drawer in MainActivity. Products are
 * built from JSON with Gson, carrying only id, name, price and increment, and each
 * addProductToCart call adds one unit. openCart fills a fixed cart, opens the end drawer and waits
 * until a delivery price is stored. The drawer shows amounts as "%.2f tg" and is refreshed by the
 * ACTION_CART_REFRESH local broadcast.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.brareno.brareno.cart.Cart;
import kz.brareno.brareno.cart.CheckoutActivity;
import kz.brareno.brareno.good.Product;
import kz.brareno.brareno.helpers.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();
    private DatabaseHelper mDb;

    @Before
    public void setUp() {
        // Taken from the singleton for each test through the application context.
        mDb = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Product product(int id, float price, float increment) {
        return new Gson().fromJson("{id:" + id + ",name:'P" + id + "',price:" + price + ",increment:" + increment + "}", Product.class);
    }

    /**
     * Each addProductToCart call adds one unit, so the count is reached by repeated calls.
     */
    private void add(Product product, int count) {
        for (int i = 0; i < count; i++) {
            mDb.addProductToCart(product);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private MainActivity openCart() throws Exception {
        // The subtotal is count × increment × price: 2 × 0.5 × 520 = 520 for product 2 and 3 × 1 ×
        // 120 = 360 for product 6, which makes 880.
        add(product(2, 520, 0.5f), 2);
        add(product(6, 120, 1), 3);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        // Polls until a delivery price is stored. Without one, the drawer shows the unknown text
        // instead of an amount.
        waitFor(activity, () -> mDb.getDeliveryPrice() != null);
        return activity;
    }

    @Test
    public void drawerTotalsSwipeAndCheckout() throws Exception {
        MainActivity activity = openCart();
        View cart = activity.getSupportFragmentManager().findFragmentById(R.id.endMenuFragment).getView();
        // Delivery 500 plus subtotal 880 gives the total of 1380.
        waitFor(activity, () -> "500.00 tg".equals(text(cart, R.id.rootDelivery)));
        assertEquals("880.00 tg", text(cart, R.id.rootSubTotal));
        assertEquals("1380.00 tg", text(cart, R.id.rootTotalSum));

        RecyclerView list = cart.findViewById(R.id.recyclerView);
        waitFor(activity, () -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The touch starts 10 px inside the list's right edge at the middle of the first row. It
        // moves left in ten steps of a tenth of the width and ends a full width to the left, so
        // the row is swiped away.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * list.getWidth() / 10f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - list.getWidth(), y, 0));
        // Only product 6 is left, so the subtotal becomes 3 × 120 = 360.
        waitFor(activity, () -> mDb.getCartProducts().length == 1);
        assertEquals(6, mDb.getCartProducts()[0].getId());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("360.00 tg", text(cart, R.id.rootSubTotal));

        cart.findViewById(R.id.checkout).performClick();
        assertEquals(CheckoutActivity.class.getName(), ShopServerRule.nextStarted(activity));
    }

    @Test
    public void deliveryChargedBelowMaximumOnly() throws Exception {
        MainActivity activity = openCart();
        View cart = activity.getSupportFragmentManager().findFragmentById(R.id.endMenuFragment).getView();
        // {price, max, expected delivery}; the subtotal is 880
        float[][] cases = {{300, 881, 300}, {300, 880, 0}, {300, 0, 300}};
        for (float[] c : cases) {
            DeliveryPrice price = new DeliveryPrice();
            price.setDeliveryPrice(c[0]);
            price.setMaxDeliveryPrice(c[1]);
            mDb.setDeliveryPrice(price);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Constants.ACTION_CART_REFRESH));
            // Running the main looper lets the receiver handle the broadcast and redraw before the
            // texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(String.format("%.2f tg", c[2]), text(cart, R.id.rootDelivery));
            assertEquals(String.format("%.2f tg", 880 + c[2]), text(cart, R.id.rootTotalSum));
        }
        // With no delivery price, delivery shows the unknown text and the total is the subtotal
        // alone.
        mDb.setDeliveryPrice(null);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Constants.ACTION_CART_REFRESH));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unknown), text(cart, R.id.rootDelivery));
        assertEquals("880.00 tg", text(cart, R.id.rootTotalSum));
    }

    @Test
    public void cartCountsAndTotalsPerUser() {
        Product half = product(1, 200, 0.5f), whole = product(2, 150, 0);
        add(half, 3);
        add(whole, 2);
        // Carts are kept per user id: user 7 sees only product 3, and the items added before
        // belong to user 0.
        mDb.setCurrentUserId(7);
        add(product(3, 50, 1), 1);
        Cart[] other = mDb.getCartProducts();
        assertEquals(1, other.length);
        assertEquals(3, other[0].getId());

        mDb.setCurrentUserId(0);
        // Removes one unit, so product 1 goes from 3 units to 2. That gives 2 × 0.5 × 200 = 200.
        // Product 2 has increment 0 and totals 2 × 150 = 300.
        mDb.deleteProductFromCart(half);
        Cart[] carts = mDb.getCartProducts();
        assertEquals(2, carts.length);
        assertEquals("1 x2 = 200.0, 2 x2 = 300.0", carts[0].getId() + " x" + carts[0].getCount() + " = " + carts[0].getTotal()
                + ", " + carts[1].getId() + " x" + carts[1].getCount() + " = " + carts[1].getTotal());

        // Removes every unit of product id 2 in a single call.
        mDb.deleteAllProductsFromCart(2);
        assertEquals(1, mDb.getCartProducts().length);
        // Three removals against two remaining units. The extra one does not throw, and the empty
        // cart then reads back as null rather than as an empty array.
        for (int i = 0; i < 3; i++) {
            mDb.deleteProductFromCart(half);
        }
        assertNull(mDb.getCartProducts());
    }
}
