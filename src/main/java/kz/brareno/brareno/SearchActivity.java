/*
 * Product search screen: a submitted query is saved as a recent search and sent to the server,
 * results fill a grid page by page, and saved searches are listed whenever the query box is empty.
 * Submission runs submitQuery, then executeQuery, which resets paging and requests page 1 through
 * loadPage. loadPage copies the paging state from each answer and appends its products. A scroll
 * listener asks for the next page once the last item is visible. mQueryNumber and mIsLoading,
 * shared by these paths, drop answers to an older query and keep the listener from requesting
 * while a page is pending.
 */
package kz.brareno.brareno;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.brareno.brareno.decorations.CellItemDecoration;
import kz.brareno.brareno.good.Pagination;
import kz.brareno.brareno.good.Product;
import kz.brareno.brareno.good.ProductsAdapter;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;

public final class SearchActivity extends AutoCloseKeyboardToolbarActivity implements DrawerMenuListener {

    private final RecentSearchAdapter mRecentSearchAdapter = new RecentSearchAdapter();
    private ProductsAdapter mProductsAdapter;
    private RefreshLayoutFragment mRefreshLayout;
    private DrawerLayout mDrawer;
    private RecyclerView mRecentSearch;
    private View mSearchResultLayout;
    private View mNoSearchResult;
    private SearchView mSearchView;
    /**
     * True from the moment a page request is sent until its answer, success or failure, is
     * handled; the scroll listener sends nothing while it is set.
     */
    private boolean mIsLoading;
    private String mSearchText;
    /**
     * Total matching records reported by the server for the current query; it stays 0 until the
     * first page arrives, which keeps the scroll listener from paging.
     */
    private int mRecordCount;
    /**
     * The server's "to" value from the last page received; paging goes on while it is below
     * mRecordCount, e.g. 20 of 45.
     */
    private int mRecNo;
    private int mPage;
    /**
     * Counts the queries executeQuery starts, so that a page answered for an earlier one is dropped.
     */
    private int mQueryNumber;

    /**
     * No extras are passed, so the screen takes no input from the caller.
     */
    public static void show(@NonNull Context ctx) {
        ctx.startActivity(new Intent(ctx, SearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setupToolbar();
        // With mRecordCount and mRecNo both 0, the scroll listener requests nothing until a query
        // has been answered.
        mIsLoading = false;
        mPage = 0;
        mRecordCount = 0;
        mRecNo = 0;
        mSearchText = null;
        mDrawer = findViewById(R.id.drawer_layout);
        mSearchResultLayout = findViewById(R.id.searchResultLayout);
        mNoSearchResult = findViewById(R.id.noSearchResults);
        mProductsAdapter = new ProductsAdapter(this, true);
        mSearchView = findViewById(R.id.searchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Empty submissions are ignored; returning false leaves SearchView's default submit
            // handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                try {
                    if (!TextUtils.isEmpty(query)) {
                        submitQuery(query);
                    }
                } catch (Exception e) {
                    ExceptionHelper.displayException(SearchActivity.this, e);
                }
                return false;
            }

            // Runs on every keystroke. Clearing the box brings back the recent list and hides
            // results, while typing only hides the recent list and leaves the result area as it
            // was until the next submission.
            @Override
            public boolean onQueryTextChange(String newText) {
                update(false);
                return false;
            }
        });
        setupRecyclerViews();
        update(false);
        mRefreshLayout = (RefreshLayoutFragment) getSupportFragmentManager().findFragmentById(R.id.refreshLayoutFragment);
        // Pull-to-refresh reruns the last submitted query from page 1; before anything has been
        // submitted it does nothing, since executeQuery checks mSearchText.
        mRefreshLayout.setup(findViewById(R.id.root), new RefreshLayoutFragment.Callback() {
            @Override
            public void reload() {
                try {
                    executeQuery();
                } catch (Exception e) {
                    ExceptionHelper.displayException(SearchActivity.this, e);
                }
            }
        });
        mRecentSearchAdapter.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case R.id.cart:
                mDrawer.openDrawer(Gravity.END);
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        if (mDrawer != null && mDrawer.isDrawerOpen(Gravity.END)) {
            mDrawer.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Lets the products adapter stop listening for cart changes.
        ((RecyclerView) findViewById(R.id.searchResult)).setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void closeDrawers() {
        mDrawer.closeDrawers();
    }

    private void setupRecyclerViews() {
        mRecentSearch = findViewById(R.id.recentSearch);
        mRecentSearch.setLayoutManager(new LinearLayoutManager(this));
        mRecentSearch.setHasFixedSize(true);
        mRecentSearch.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mRecentSearch.setAdapter(mRecentSearchAdapter);
        final AutofitRecyclerView searchResult = findViewById(R.id.searchResult);
        searchResult.setHasFixedSize(true);
        searchResult.setAdapter(mProductsAdapter);
        searchResult.addItemDecoration(new CellItemDecoration(this));
        searchResult.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // No layout manager is set in this class; the one the view holds is cast to
                // GridLayoutManager, and with none nothing happens.
                final GridLayoutManager gridLayoutManager = (GridLayoutManager) searchResult.getLayoutManager();
                if (gridLayoutManager == null) {
                    return;
                }
                if (!mIsLoading && mRecNo < mRecordCount) {
                    // Fires once the last adapter item is on screen. For example, 6 visible
                    // children starting at position 14 with 20 items gives 6 + 14 >= 20, so mPage
                    // + 1 is requested.
                    if (gridLayoutManager.getChildCount() + gridLayoutManager.findFirstVisibleItemPosition() >= gridLayoutManager.getItemCount()) {
                        loadPage(mPage + 1, null);
                    }
                }
            }
        });
    }

    /**
     * An empty query shows the recent list and hides results whatever the argument. With text,
     * true shows the result area and hides the "no results" view, which the first-page callback
     * sets again from the item count; false only hides the list.
     */
    private void update(boolean isSearchResultVisible) {
        if (TextUtils.isEmpty(mSearchView.getQuery())) {
            mRecentSearch.setVisibility(View.VISIBLE);
            mSearchResultLayout.setVisibility(View.GONE);
        } else {
            mRecentSearch.setVisibility(View.GONE);
            if (isSearchResultVisible) {
                mSearchResultLayout.setVisibility(View.VISIBLE);
                mNoSearchResult.setVisibility(View.GONE);
            }
        }
    }

    /**
     * update(true) comes after executeQuery has emptied the grid, so the result area opens empty
     * with refreshing on.
     */
    private void submitQuery(@NonNull String query) {
        DatabaseHelper.getInstance(this).addRecentSearch(query);
        mRecentSearchAdapter.refresh();
        mSearchText = query;
        executeQuery();
        update(true);
    }

    /**
     * Does nothing when mSearchText is empty. Otherwise it resets paging and bumps mQueryNumber so
     * any page still pending for the old query is dropped. It also empties the grid before the
     * first request goes out.
     */
    private void executeQuery() {
        if (!TextUtils.isEmpty(mSearchText)) {
            mPage = 1;
            mRecordCount = 0;
            mRecNo = 0;
            mIsLoading = false;
            mQueryNumber++;
            mRefreshLayout.setRefreshing(true);
            mProductsAdapter.refresh(null);
            loadPage(mPage, new ServerHelper.ServiceCallback<Object>() {
                @Override
                public void onResponse(Object response, Exception error) {
                    try {
                        // Runs only after a successful first page: the "no results" view shows
                        // when nothing was appended. On failure this callback is not called and
                        // setError takes over.
                        mNoSearchResult.setVisibility(mProductsAdapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
                        mRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        ExceptionHelper.displayException(SearchActivity.this, e);
                    }
                }
            });
        }
    }

    /**
     * On success, paging state comes from the server response and the products are appended. Any
     * failure, including a missing response, goes to setError. mIsLoading is cleared in both
     * cases. The answer to a page of an earlier query is dropped.
     */
    private void loadPage(final int page, final ServerHelper.ServiceCallback<Object> callback) {
        final int queryNumber = mQueryNumber;
        ServerHelper.getInstance().searchProducts(mSearchText, page,
                new ServerHelper.ServiceCallback<Pagination<Product[]>>() {
                    @Override
                    public void onResponse(Pagination<Product[]> response, Exception error) {
                        // A newer executeQuery has started since this request. Its products belong
                        // to the old query and are discarded without touching any state, including
                        // mIsLoading, which now belongs to the new request.
                        if (queryNumber != mQueryNumber) {
                            return;
                        }
                        try {
                            if (error != null) {
                                // Rethrowing sends server errors down the same catch as a null or
                                // malformed response.
                                throw error;
                            }
                            // Say page 2 arrives with total 45 and to 40: one more page can load.
                            // With to 45, paging stops.
                            mPage = response.getCurrentPage();
                            mRecordCount = response.getTotal();
                            mRecNo = response.getTo();
                            mProductsAdapter.append(response.getData());
                            if (callback != null) {
                                callback.onResponse(null, null);
                            }
                        } catch (Exception e) {
                            mRefreshLayout.setError(e);
                        } finally {
                            mIsLoading = false;
                        }
                    }
                });
        // Set after the request is issued; the answer's finally block clears it.
        mIsLoading = true;
    }

    /**
     * Row 0 is a header with a clear button, stored as a null first entry of mDataSet, so database
     * entry i sits at position i + 1.
     */
    private final class RecentSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_DEFAULT = 0;
        private static final int VIEW_TYPE_HEADER = 1;

        /**
         * Null when the database returned no array, giving zero rows and no header at all.
         */
        private String[] mDataSet = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder retValue;
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    retValue = new HeaderViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.recent_search_list_item_header, parent, false));
                    break;
                default:
                    retValue = new ViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.recent_search_list_item, parent, false));
            }
            return retValue;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_DEFAULT:
                    defaultBind((ViewHolder) holder, position);
                    break;
                case VIEW_TYPE_HEADER:
                    headerBind((HeaderViewHolder) holder);
                    break;
            }
        }

        private void defaultBind(@NonNull ViewHolder holder, int position) {
            final String item = mDataSet[position];
            holder.mName.setText(item);
            // Tapping fills the search box and submits. The tap then follows the normal submit
            // path, so the query is saved as a recent search again.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        mSearchView.setQuery(item, true);
                    } catch (Exception e) {
                        ExceptionHelper.displayException(SearchActivity.this, e);
                    }
                }
            });
        }

        private void headerBind(@NonNull HeaderViewHolder holder) {
            // After clearing, the list reloads. If the database then returns an empty array, only
            // the header remains. If it returns null, no rows remain.
            holder.mClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        DatabaseHelper.getInstance(SearchActivity.this).clearRecentSearches();
                        mRecentSearchAdapter.refresh();
                    } catch (Exception e) {
                        ExceptionHelper.displayException(SearchActivity.this, e);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return (mDataSet != null) ?
                    mDataSet.length :
                    0;
        }

        @Override
        public int getItemViewType(int position) {
            return (position == 0) ?
                    VIEW_TYPE_HEADER :
                    VIEW_TYPE_DEFAULT;
        }

        /**
         * Reloads from the database on each call and notifies the whole list. For example, saved
         * searches {"a","b"} become {null,"a","b"}, three rows.
         */
        private void refresh() {
            mDataSet = null;
            final String[] data = DatabaseHelper.getInstance(SearchActivity.this).getRecentSearches();
            if (data != null) {
                final List<String> collection = new ArrayList<>();
                collection.add(null); // Add header
                collection.addAll(Arrays.asList(data));
                mDataSet = collection.toArray(new String[collection.size()]);
            }
            notifyDataSetChanged();
        }

        final class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView mName;

            ViewHolder(View itemView) {
                super(itemView);
                mName = itemView.findViewById(R.id.name);
            }
        }

        final class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final Button mClear;

            HeaderViewHolder(View itemView) {
                super(itemView);
                mClear = itemView.findViewById(R.id.clear);
            }
        }
    }
}
