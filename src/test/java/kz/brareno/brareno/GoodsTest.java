/*
 * Drives the goods list of one category through MainActivity against the rule's local shop server.
 * It covers paging on scroll, sort changes from the toolbar spinner, the per-row cart buttons, and
 * the mapping from a stored sort index to a sort field and order. Each test starts where setUp
 * leaves it: the first page of six products, with the first row laid out. Rows are read only
 * through row and name, which return null until the RecyclerView has bound that position.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.brareno.brareno.good.GoodsFragment;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();
    private MainActivity mActivity;
    private View mGoods;
    private RecyclerView mProducts;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        // Swaps the content area for the goods of category 11, titled Fruit. The fragment commit
        // and its first request finish only while waitFor runs the main looper.
        mActivity.replaceFragment(GoodsFragment.newInstanceWithCategoryId("Fruit", 11));
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof GoodsFragment);
        mGoods = mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main).getView();
        mProducts = mGoods.findViewById(R.id.products);
        // Both checks are needed: the count shows the first page arrived, and the non-null row
        // shows layout has bound it, which the card test touches directly.
        waitFor(() -> mProducts.getAdapter().getItemCount() == 6 && row(0) != null);
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = mProducts.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private String name(int position) {
        // Returns null rather than throwing when the row is off screen or not yet bound, so
        // waitFor conditions can poll it.
        return row(position) == null ? null : ((TextView) row(position).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void scrollLoadsNextPageAndSortReloads() throws Exception {
        assertEquals("Bananas", name(0));
        NestedScrollView root = mGoods.findViewById(R.id.root);
        // Scrolls to the largest possible offset, content height minus viewport height, which
        // reaches the list's end and asks for the next page. The test expects that page to add one
        // product, taking the count from six to seven.
        root.scrollTo(0, root.getChildAt(0).getMeasuredHeight() - root.getMeasuredHeight());
        waitFor(() -> mProducts.getAdapter().getItemCount() == 7);

        Spinner sort = mActivity.findViewById(R.id.toolbarFilterFragment).findViewById(R.id.spinner);
        // Index 3 is price desc by the mapping checked in activeSortFollowsStoredIndex, and the
        // list reloads from its first page in that order.
        sort.setSelection(3);
        waitFor(() -> "Seedless Grapes".equals(name(0)));
        assertEquals("Navel Oranges", name(1));
    }

    @Test
    public void secondSortWhileFirstLoadsListsItsPageOnce() throws Exception {
        Spinner sort = mActivity.findViewById(R.id.toolbarFilterFragment).findViewById(R.id.spinner);
        // Calls the listener directly twice, price desc then price asc, so the second request goes
        // out before the first answer arrives; settle then waits for both answers.
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 3, 3);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 2, 2);
        ShopServerRule.settle();
        // Six rather than twelve means only one of the two pages was listed.
        assertEquals(6, mProducts.getAdapter().getItemCount());
        waitFor(() -> "Kiwi".equals(name(0)));
    }

    @Test
    public void cardAddIncreaseDecrease() throws Exception {
        View card = row(0);
        card.findViewById(R.id.addToCart).performClick();
        // Element 0 of the cart array is this product, because the cart was empty before the
        // click.
        assertEquals(1, DatabaseHelper.getInstance(mActivity).getCartProducts()[0].getCount());
        assertEquals(View.VISIBLE, card.findViewById(R.id.buttons).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.addToCart).getVisibility());
        assertEquals(R.drawable.product_list_item_bg_cart, shadowOf(card.getBackground()).getCreatedFromResId());

        card.findViewById(R.id.increase).performClick();
        card.findViewById(R.id.increase).performClick();
        assertEquals(3, DatabaseHelper.getInstance(mActivity).getCartProducts()[0].getCount());
        // Three units are expected to read as 1.5 kg on the card.
        assertEquals("1.5 kg", ((TextView) card.findViewById(R.id.cartCount)).getText().toString());

        for (int i = 0; i < 3; i++) {
            card.findViewById(R.id.decrease).performClick();
        }
        // Three decreases from a count of three remove the product, and the empty cart comes back
        // as null rather than as an empty array.
        assertNull(DatabaseHelper.getInstance(mActivity).getCartProducts());
        assertEquals(View.VISIBLE, card.findViewById(R.id.addToCart).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.buttons).getVisibility());
        // The card background returns to the default drawable once the count reaches zero.
        assertEquals(R.drawable.product_list_item_bg_default, shadowOf(card.getBackground()).getCreatedFromResId());
    }

    @Test
    public void activeSortFollowsStoredIndex() {
        String[] expected = {"name asc", "name desc", "price asc", "price desc", "name asc"};
        int[] index = {0, 1, 2, 3, 4};
        // Index 4 lies past the four sorts, and the test expects it to give name asc, the same as
        // index 0.
        for (int i = 0; i < index.length; i++) {
            PreferencesHelper.setSortIndex(mActivity, index[i]);
            Pair<String, String> sort = ToolbarFilterFragment.getActiveSort(mActivity);
            assertEquals(expected[i], sort.first + " " + sort.second);
        }
    }
}
