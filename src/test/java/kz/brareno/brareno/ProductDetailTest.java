/*
 * Exercises the product detail screen against the shop server. It opens the screen through
 * ProductDetailActivity.show from a bare host activity and checks its text fields and the
 * same-brand and similar strips. It also checks that the add-to-cart fragment writes counts into
 * DatabaseHelper, and drives the zoomed image viewer with pinch gestures. touch and pinch build
 * MotionEvents by hand and dispatch them to the activity's window. cartListeners reads
 * LocalBroadcastManager's private action map to check that a destroyed detail page leaves no
 * receiver for cartRefreshAction.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kz.brareno.brareno.good.Product;
import kz.brareno.brareno.good.productdetail.ProductDetailActivity;
import kz.brareno.brareno.good.productdetail.ZoomedImageActivity;
import kz.brareno.brareno.helpers.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sends one touch event to the activity's window: pointer 0 at (x, y), pointer 1 the span below
     * it when a span is given.
     */
    private static void touch(Activity activity, long time, int action, float x, float y, float... span) {
        // One pointer with no span and two with a span; only span[0] is read.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[1 + span.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[properties.length];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indexes 0 and 1, the index that the pointer down and up
            // actions carry in their index bits.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = i == 0 ? y : y + span[0];
        }
        // Down time and event time are both the given time, so callers space out gestures by
        // passing later times.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * A two-finger pinch whose span goes from one value to another in ten moves.
     */
    private static void pinch(Activity activity, long time, float x, float y, float from, float to) {
        // Shifts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(activity, time, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, time, MotionEvent.ACTION_POINTER_DOWN | second, x, y, from);
        for (int i = 1; i <= 10; i++) {
            // The span changes in linear steps: from 200 to 1400, move 5 gives 200 + 1200 * 5 / 10
            // = 800, and move 10 reaches 1400.
            touch(activity, time + i, MotionEvent.ACTION_MOVE, x, y, from + (to - from) * i / 10);
        }
        // One tick after the last move, the second finger lifts before the first.
        touch(activity, time + 11, MotionEvent.ACTION_POINTER_UP | second, x, y, to);
        touch(activity, time + 11, MotionEvent.ACTION_UP, x, y);
    }

    /** Opens the detail page of Golden Apples from another screen and waits for both strips. */
    private static ActivityController<ProductDetailActivity> open(Activity host) throws Exception {
        ProductDetailActivity.show(host, 1, "Golden Apples");
        ActivityController<ProductDetailActivity> controller = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        RecyclerView sameBrand = controller.get().findViewById(R.id.sameBrand);
        RecyclerView similar = controller.get().findViewById(R.id.similarProducts);
        // The strips get adapters only after their server answers, which arrive while waitFor runs
        // the looper.
        waitFor(() -> sameBrand.getAdapter() != null && similar.getAdapter() != null);
        return controller;
    }

    /** How many receivers listen for the cart's refresh broadcast. */
    @SuppressWarnings("unchecked")
    private static int cartListeners(Context ctx) throws Exception {
        Field field = LocalBroadcastManager.class.getDeclaredField("mActions");
        field.setAccessible(true);
        // mActions maps an action string to its registered receivers; a missing entry means none
        // and is counted as 0.
        List<?> listeners = ((Map<String, List<?>>) field.get(LocalBroadcastManager.getInstance(ctx))).get("cartRefreshAction");
        return listeners == null ? 0 : listeners.size();
    }

    @Test
    public void closedDetailStopsListeningForCartChanges() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        // The count is taken first so that receivers from other screens do not affect the
        // comparison.
        int before = cartListeners(host);
        // Takes the detail activity through its full teardown before counting again.
        open(host).pause().stop().destroy();
        assertEquals(before, cartListeners(host));
    }

    @Test
    public void detailFillsAddsToCartAndOpensZoomedImages() throws Exception {
        ProductDetailActivity activity = open(Robolectric.setupActivity(Activity.class)).get();
        RecyclerView sameBrand = activity.findViewById(R.id.sameBrand);
        RecyclerView similar = activity.findViewById(R.id.similarProducts);
        View page = activity.getWindow().getDecorView();
        assertEquals("Golden Apples", text(page, R.id.name));
        assertEquals("~640.00 tg 800.00 tg", text(page, R.id.price));
        assertEquals("Sweet and crisp. A placeholder product of the demo catalogue.", text(page, R.id.descriptions));
        assertEquals(4, sameBrand.getAdapter().getItemCount());
        assertEquals(6, similar.getAdapter().getItemCount());

        // the fragment's root takes the tag's id addToCart; its first child is the add label
        ViewGroup addToCart = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.addToCart).getView();
        addToCart.getChildAt(0).performClick();
        addToCart.findViewById(R.id.increase).performClick();
        // Gson builds a Product with only id 1 set, the id the page was opened with, for the count
        // lookup.
        Product product = new com.google.gson.Gson().fromJson("{id:1}", Product.class);
        // One unit comes from the add label and one from increase.
        assertEquals(2, DatabaseHelper.getInstance(activity).getCartProductCount(product));
        assertEquals(View.VISIBLE, addToCart.findViewById(R.id.buttons).getVisibility());

        View pager = activity.getSupportFragmentManager().findFragmentById(R.id.viewPagerIndicatorFragment).getView();
        waitFor(() -> pager.findViewById(R.id.image) != null);
        pager.findViewById(R.id.image).performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        // The image paths are passed in the pager's order, duplicate included.
        assertArrayEquals(new String[]{"images/red.png", "images/red.png", "images/green.png"}, zoom.getStringArrayExtra("images"));
        ZoomedImageActivity zoomed = Robolectric.buildActivity(ZoomedImageActivity.class, zoom).setup().get();
        View viewer = zoomed.findViewById(R.id.viewPager);
        ImageView image = viewer.findViewById(R.id.image);
        int[] origin = new int[2];
        viewer.getLocationInWindow(origin);
        // The centre of the viewer horizontally and a quarter of its height down, a point inside
        // its bounds.
        float x = origin[0] + viewer.getWidth() / 2f, y = origin[1] + viewer.getHeight() / 4f;
        long time = SystemClock.uptimeMillis();
        pinch(zoomed, time, x, y, 200, 1400);
        // The test expects a span growing from 200 to 1400 to leave the image at scale 4.
        assertEquals(4f, image.getScaleX(), 0.01f);
        // a second later, so that the two gestures are no double tap
        pinch(zoomed, time + 1000, x, y, 1400, 200);
        // Shrinking the span back from 1400 to 200 is expected to return the scale to 1.
        assertEquals(1f, image.getScaleY(), 0.01f);
        zoomed.findViewById(R.id.close).performClick();
        assertTrue(zoomed.isFinishing());
    }
}
