/*
 * Checks MainActivity's navigation against the rule's shop server: the Explore list of stocks and
 * root categories, the drawer's category tree, its buttons and contacts list, and the back-button
 * sequence. setUp waits until the Explore list in the content area has rows, so every test starts
 * from there. list and tapRow are package-level helpers that SearchTest also uses; tapRow polls
 * with waitFor until layout has bound the row, then clicks it.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kz.brareno.brareno.explore.ExploreFragment;
import kz.brareno.brareno.good.GoodsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();
    private MainActivity mActivity;
    private DrawerLayout mDrawer;

    @Before
    public void setUp() throws Exception {
        mActivity = Robolectric.setupActivity(MainActivity.class);
        mDrawer = mActivity.findViewById(R.id.drawer_layout);
        // The content fragment and its list exist after setup but are filled only by a server
        // answer, which arrives on the main looper.
        waitFor(() -> list(content(), R.id.recyclerView).getAdapter().getItemCount() > 0);
    }

    private Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    private View startMenu() {
        // Returns the start menu fragment's view, whose tree, buttons and contacts list the drawer
        // tests use.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.startMenuFragment).getView();
    }

    /**
     * Finds a RecyclerView by id inside a fragment's view. The fragment must already have a view,
     * or getView returns null and the lookup throws.
     */
    static RecyclerView list(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Taps the row at the position once the list has laid it out.
     */
    static void tapRow(RecyclerView list, int position) throws Exception {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void exploreListsStocksThenCategories() {
        assertEquals("Explore", mActivity.getSupportActionBar().getTitle());
        // 2 stocks, then 3 root categories
        assertEquals(5, list(content(), R.id.recyclerView).getAdapter().getItemCount());
    }

    @Test
    public void stockOpensItsGoods() throws Exception {
        // Row 0 is the first stock; the test expects its goods, four products, under the stock's
        // title.
        tapRow(list(content(), R.id.recyclerView), 0);
        waitFor(() -> content() instanceof GoodsFragment && list(content(), R.id.products).getAdapter().getItemCount() == 4);
        assertEquals("Fruit week", mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerCategoryTreeOpensGoods() throws Exception {
        // Passing false opens the drawer without animation, so the tree can be read at once.
        mDrawer.openDrawer(GravityCompat.START, false);
        RecyclerView tree = startMenu().findViewById(R.id.recyclerView);
        // There are three root categories. Tapping the first expands it in place by two children
        // to five rows, and row 1 is then its first child.
        waitFor(() -> tree.getAdapter().getItemCount() == 3);
        tapRow(tree, 0);
        waitFor(() -> tree.getAdapter().getItemCount() == 5);
        tapRow(tree, 1);
        waitFor(() -> content() instanceof GoodsFragment && list(content(), R.id.products).getAdapter().getItemCount() > 0);
        assertEquals("Fruit", mActivity.getSupportActionBar().getTitle());
        // Draws the window each round, since the drawer slides shut only while it is drawn.
        waitFor(mActivity, () -> !mDrawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerButtonsAndContacts() throws Exception {
        // Row 2 is the first root category, after the two stocks, so the content area has left
        // Explore before the explore button is tested.
        tapRow(list(content(), R.id.recyclerView), 2);
        waitFor(() -> content() instanceof GoodsFragment);
        startMenu().findViewById(R.id.explore).performClick();
        waitFor(() -> content() instanceof ExploreFragment);

        startMenu().findViewById(R.id.rate).performClick();
        // Rate opens a market link for the app's package.
        assertEquals("market://details?id=kz.brareno.brareno", shadowOf(mActivity).getNextStartedActivity().getDataString());

        startMenu().findViewById(R.id.share).performClick();
        // The share intent arrives wrapped, with its own intent in EXTRA_INTENT, as a chooser
        // delivers it.
        Intent share = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=kz.brareno.brareno"));

        RecyclerView contacts = startMenu().findViewById(R.id.contacts);
        // Contacts start with one row; tapping it expands the list to five, and row 4 starts an
        // email send that is also wrapped.
        waitFor(() -> contacts.getAdapter().getItemCount() == 1);
        tapRow(contacts, 0);
        waitFor(() -> contacts.getAdapter().getItemCount() == 5);
        tapRow(contacts, 4);
        Intent email = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
    }

    @Test
    public void backClosesDrawersThenExitsOnSecondPress() throws Exception {
        // Opens the right drawer so that the first back press has something to close.
        mDrawer.openDrawer(GravityCompat.END, false);
        mActivity.onBackPressed();
        waitFor(mActivity, () -> !mDrawer.isDrawerOpen(GravityCompat.END));
        assertFalse(mActivity.isFinishing());

        mActivity.onBackPressed();
        // With no drawer open, the first press only shows a hint toast, and the next press
        // finishes the activity.
        assertEquals(mActivity.getString(R.string.to_exit_info), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
