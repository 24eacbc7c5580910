/*
 * Runs searches in SearchActivity against the shop server. It checks the result list, the
 * no-results view and the recent-search list: its order, running an entry again, ignoring a stale
 * answer, and clearing. An empty query switches the screen to the recent list.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.MainActivityTest.tapRow;
import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    @Test
    public void searchKeepsRecentSearches() throws Exception {
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        SearchView searchView = activity.findViewById(R.id.searchView);
        RecyclerView results = activity.findViewById(R.id.searchResult);
        RecyclerView recent = activity.findViewById(R.id.recentSearch);
        View noResults = activity.findViewById(R.id.noSearchResults);

        searchView.setQuery("cheese", true);
        // cheese has two matches; durian has none, which shows the no-results view instead.
        waitFor(() -> results.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, noResults.getVisibility());
        searchView.setQuery("durian", true);
        waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());

        // false sets the text without submitting it.
        searchView.setQuery("", false);
        assertEquals(View.VISIBLE, recent.getVisibility());
        // header, then the newest first
        assertEquals(3, recent.getAdapter().getItemCount());
        waitFor(() -> recent.findViewHolderForAdapterPosition(2) != null);
        assertEquals("cheese", ((TextView) recent.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.name)).getText().toString());
        tapRow(recent, 2);
        // Tapping a recent entry puts it back in the search view and runs it again.
        waitFor(() -> results.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, noResults.getVisibility());
        assertEquals("cheese", searchView.getQuery().toString());

        // a query sent while the last one is still due shows its own page alone
        searchView.setQuery("apple", true);
        searchView.setQuery("cheese", true);
        ShopServerRule.settle();
        // Two is cheese's count, so nothing from apple's answer is listed.
        assertEquals(2, results.getAdapter().getItemCount());

        searchView.setQuery("", false);
        waitFor(() -> recent.findViewHolderForAdapterPosition(0) != null);
        // Row 0 is the header, whose clear button empties the whole list.
        recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.clear).performClick();
        assertEquals(0, recent.getAdapter().getItemCount());
    }
}
