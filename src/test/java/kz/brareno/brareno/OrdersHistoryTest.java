/*
 * Checks the signed-in order history and its detail screen against the shop server. The history is
 * a two-tab pager of orders in processing and finished ones, each tab a server-filled list.
 * Tapping an order starts a detail screen showing its header, status, address and sums. A separate
 * test covers OrderStatus's mapping to and from ints and its labels. The helpers use waitFor so
 * that a row or a pager page exists before they read it.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.signIn;
import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.brareno.brareno.account.order.OrderStatus;
import kz.brareno.brareno.account.order.OrdersHistoryActivity;
import kz.brareno.brareno.account.order.OrdersHistoryDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    private static String text(RecyclerView list, int position, int id) throws Exception {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static RecyclerView tab(OrdersHistoryActivity activity, int position) throws Exception {
        // FragmentPagerAdapter tags each page fragment with android:switcher, the pager id and the
        // position, which lets a page be found without selecting it.
        String tag = "android:switcher:" + R.id.container + ":" + position;
        // The pager creates its page fragments during layout, so the tag lookup has to be polled.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.recyclerView);
    }

    private static String text(OrdersHistoryDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListOrdersAndOpenDetail() throws Exception {
        // The history screens load orders for the stored token, so the user must be signed in
        // before the activity starts.
        signIn();
        OrdersHistoryActivity activity = Robolectric.setupActivity(OrdersHistoryActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("In processing", tabs.getTabAt(0).getText());
        assertEquals("Finished", tabs.getTabAt(1).getText());

        RecyclerView processing = tab(activity, 0), finished = tab(activity, 1);
        // One order is in processing and two are finished, with 1002 listed before 1001.
        waitFor(() -> processing.getAdapter().getItemCount() == 1 && finished.getAdapter().getItemCount() == 2);
        assertEquals("1003", text(processing, 0, R.id.orderNumber));
        assertEquals("1002", text(finished, 0, R.id.orderNumber));
        assertEquals("1001", text(finished, 1, R.id.orderNumber));
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());

        processing.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click only records the started intent; the detail activity is then built from that
        // intent by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        OrdersHistoryDetailActivity detail = Robolectric.buildActivity(OrdersHistoryDetailActivity.class, intent).setup().get();
        waitFor(() -> ((RecyclerView) detail.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
        assertEquals("Order No. 1003", detail.getSupportActionBar().getTitle());
        assertEquals("1003", text(detail, R.id.orderNumber));
        assertEquals("In processing", text(detail, R.id.status));
        assertEquals("Dana Demo +7 700 000 00 01 12 Example Street, apt 4 Central 050000", text(detail, R.id.address));
        String tg = detail.getString(R.string.format_tg);
        // 2 croissants at 230 and 3 lemons at 150, delivery charged below 10000
        assertEquals(String.format(tg, 910f), text(detail, R.id.rootSubTotal));
        assertEquals(String.format(tg, 500f), text(detail, R.id.rootDelivery));
        // The 910 subtotal plus 500 delivery gives 1410.
        assertEquals(String.format(tg, 1410f), text(detail, R.id.rootTotalSum));
    }

    @Test
    public void orderStatusFromInt() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(OrderStatus.IN_PROCESSING, OrderStatus.fromInt(0));
        assertEquals(OrderStatus.FINISHED, OrderStatus.fromInt(1));
        // An int with no matching status, here 7, maps to IN_PROCESSING.
        assertEquals(OrderStatus.IN_PROCESSING, OrderStatus.fromInt(7));
        for (OrderStatus status : OrderStatus.values()) {
            // For every constant, toInt and fromInt must round-trip.
            assertEquals(status, OrderStatus.fromInt(status.toInt()));
        }
        assertEquals("In processing", OrderStatus.IN_PROCESSING.toString(ctx));
        assertEquals("Finished", OrderStatus.FINISHED.toString(ctx));
    }
}
