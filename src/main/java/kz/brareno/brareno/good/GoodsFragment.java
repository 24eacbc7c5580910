/*
 * Lists the subcategories and the paged products of one category, or the products of one stock,
 * depending on which id the arguments hold. loadData resets paging and clears both adapters. For a
 * category it fetches the subcategories before the first product page, and for a stock it fetches
 * that page directly. Every load increments mLoadNumber, and every response compares itself
 * against that number, so answers that belong to a replaced load are dropped. Later pages load
 * when the scroll view reaches the bottom, and a local ACTION_SORT_CHANGED broadcast reloads from
 * page one.
 */
package kz.brareno.brareno.good;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import kz.brareno.brareno.ActivityCommunication;
import kz.brareno.brareno.AutofitRecyclerView;
import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.RefreshFragmentListener;
import kz.brareno.brareno.RefreshLayoutFragment;
import kz.brareno.brareno.ToolbarFilterFragment;
import kz.brareno.brareno.category.Category;
import kz.brareno.brareno.decorations.CellItemDecoration;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;

public final class GoodsFragment extends Fragment implements RefreshFragmentListener {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CATEGORY_ID = "category";
    private static final String EXTRA_STOCK_ID = "stockId";
    private String mTitle;
    private Integer mCategoryId;
    private Integer mStockId;
    private CategoryAdapter mCategoryAdapter;
    private ProductsAdapter mProductsAdapter;
    private ToolbarFilterFragment.ToolbarFilterState mToolbarFilterState;
    /**
     * Keeps the hide-toolbar flag of the last loadData call, so pull-to-refresh can repeat it.
     */
    private Boolean mIsHideToolbar;
    private RefreshLayoutFragment mRefreshLayout;
    /**
     * True while a page request is outstanding, which blocks loads triggered by scrolling.
     */
    private boolean mIsLoading;
    /**
     * mPage is the current page reported by the server, mRecordCount its total record count, and
     * mRecNo the index of the last record received; paging continues while mRecNo is below
     * mRecordCount.
     */
    private int mPage;
    private int mRecordCount;
    private int mRecNo;
    /**
     * Counts the loads loadData starts, so that an answer to an earlier one is dropped.
     */
    private int mLoadNumber;
    private AutofitRecyclerView mProductsRecyclerView;

    public static GoodsFragment newInstanceWithStockId(@NonNull String title, int stockId) {
        return newInstance(title, stockId, null);
    }

    public static GoodsFragment newInstanceWithCategoryId(@NonNull String title, int categoryId) {
        return newInstance(title, null, categoryId);
    }

    /**
     * Only ids that are not null go into the arguments, so onCreate tells the mode by which key is
     * present; each public factory sets exactly one id.
     */
    private static GoodsFragment newInstance(@NonNull String title, Integer stockId,
                                             Integer categoryId) {
        GoodsFragment fragment = new GoodsFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TITLE, title);
        if (stockId != null) {
            args.putSerializable(EXTRA_STOCK_ID, stockId);
        }
        if (categoryId != null) {
            args.putSerializable(EXTRA_CATEGORY_ID, categoryId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A sort change reloads from page one without hiding the toolbar filter.
                loadData(false);
            } catch (Exception e) {
                ExceptionHelper.log(context, e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = "";
        mCategoryId = null;
        mStockId = null;
        mIsLoading = false;
        mPage = 0;
        mRecordCount = 0;
        mRecNo = 0;
        mProductsRecyclerView = null;
        // The cast requires the host activity to implement ActivityCommunication, or it throws
        // ClassCastException.
        mCategoryAdapter = new CategoryAdapter((ActivityCommunication) getActivity());
        mProductsAdapter = new ProductsAdapter(getActivity(), true);
        mToolbarFilterState = ToolbarFilterFragment.ToolbarFilterState.UNKNOWN;
        mIsHideToolbar = false;

        if (getArguments() != null) {
            mTitle = getArguments().getString(EXTRA_TITLE, mTitle);

            Set<String> keys = getArguments().keySet();
            // getInt would return 0 for a missing key, so the key's presence is checked first to
            // leave the id null.
            if (keys.contains(EXTRA_CATEGORY_ID)) {
                mCategoryId = getArguments().getInt(EXTRA_CATEGORY_ID);
            }
            if (keys.contains(EXTRA_STOCK_ID)) {
                mStockId = getArguments().getInt(EXTRA_STOCK_ID);
            }
        }

        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_SORT_CHANGED));

        // Applies the title, and the toolbar filter state if it is open, when the fragment is
        // created as well.
        restore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goods, container, false);

        setupRecyclerViews(view);

        mRefreshLayout = (RefreshLayoutFragment) getChildFragmentManager().findFragmentById(R.id.
                refreshLayoutFragment);
        mRefreshLayout.setup(view.findViewById(R.id.root), new RefreshLayoutFragment.Callback() {
            @Override
            public void reload() {
                try {
                    // Pull-to-refresh repeats the hide-toolbar choice of the last load.
                    loadData(mIsHideToolbar);
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
        });

        ((NestedScrollView) view.findViewById(R.id.root)).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                // Load the next page once the bottom of the scroll view is reached
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    if (mProductsRecyclerView != null) {
                        GridLayoutManager layoutManager = (GridLayoutManager) mProductsRecyclerView.getLayoutManager();
                        // A page loads only when no request is outstanding, the server has more
                        // records and the last item is in view. With a total of 45 and a last
                        // record of 20, for example, page mPage + 1 is requested. The null
                        // callback leaves the spinner and toolbar alone.
                        if (layoutManager != null && !mIsLoading && mRecNo < mRecordCount &&
                                layoutManager.getChildCount() + layoutManager.findFirstVisibleItemPosition() >= layoutManager.getItemCount()) {
                            loadPage(mPage + 1, null);
                        }
                    }
                }
            }
        });

        // The first load hides the toolbar filter and opens it again once the first page arrives.
        loadData(true);

        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        // Lets the products adapter stop listening for cart changes.
        if (mProductsRecyclerView != null) {
            mProductsRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    private void setupRecyclerViews(@NonNull View view) {
        AutofitRecyclerView category = view.findViewById(R.id.category);
        category.setHasFixedSize(false);
        category.setAdapter(mCategoryAdapter);
        category.addItemDecoration(new CellItemDecoration(getActivity()));
        // Nested scrolling is off so the outer NestedScrollView scrolls both lists together, and
        // its scroll listener drives paging.
        category.setNestedScrollingEnabled(false);

        mProductsRecyclerView = view.findViewById(R.id.products);
        mProductsRecyclerView.setHasFixedSize(false);
        mProductsRecyclerView.setAdapter(mProductsAdapter);
        mProductsRecyclerView.addItemDecoration(new CellItemDecoration(getActivity()));
        mProductsRecyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Does nothing if neither id is set. Clearing mIsLoading keeps a request still in flight from
     * blocking paging, and that request's answer is then dropped by the load number.
     */
    private void loadData(Boolean isHideToolbar) {
        if (mCategoryId != null || mStockId != null) {
            mPage = 1;
            mRecordCount = 0;
            mRecNo = 0;
            mIsLoading = false;
            final int loadNumber = ++mLoadNumber;
            if (isHideToolbar) {
                ((ToolbarFilterFragment.ToolbarFilterListener) getActivity()).hideToolbarFilter();
            }
            mRefreshLayout.setRefreshing(true);
            mProductsAdapter.refresh(null);
            mCategoryAdapter.refresh(null);

            // Passed only to the first page of a load: it stops the spinner and opens the toolbar
            // filter again if this load hid it. It has no load-number check of its own, since
            // loadPage calls it only after its own check.
            final ServerHelper.ServiceCallback<Object> callback = new ServerHelper.ServiceCallback<Object>() {
                @Override
                public void onResponse(Object response, Exception error) {
                    mRefreshLayout.setRefreshing(false);
                    if (isHideToolbar) {
                        ((ToolbarFilterFragment.ToolbarFilterListener) getActivity()).showToolbarFilter();
                        mToolbarFilterState = ToolbarFilterFragment.ToolbarFilterState.OPENED;
                    }
                }
            };

            if (mCategoryId != null) {
                ServerHelper.getInstance().getCategories(mCategoryId, new ServerHelper.
                        ServiceCallback<Category[]>() {
                    @Override
                    public void onResponse(Category[] categories, Exception error) {
                        // A newer loadData has started since this request, so its subcategories
                        // are dropped.
                        if (loadNumber != mLoadNumber) {
                            return;
                        }
                        try {
                            if (error != null) {
                                throw error;
                            }

                            mCategoryAdapter.refresh(categories);
                            // Products are requested only after the subcategories arrive, so if
                            // the category request fails no products load and the refresh layout
                            // shows the error.
                            loadPage(mPage, callback);
                        } catch (Exception e) {
                            mRefreshLayout.setError(e);
                        }
                    }
                });
            } else if (mStockId != null) {
                loadPage(mPage, callback);
            }
            mIsHideToolbar = isHideToolbar;
        }
    }

    private void loadPage(int page, ServerHelper.ServiceCallback<Object> callback) {
        // Reads the current load number without incrementing it, so pages fetched by scrolling
        // belong to the current load and are dropped once a new loadData starts.
        final int loadNumber = mLoadNumber;
        ServerHelper.ServiceCallback<Pagination<Product[]>> productsCallback = new
                ServerHelper.ServiceCallback<Pagination<Product[]>>() {
            @Override
            public void onResponse(Pagination<Product[]> response, Exception error) {
                // Returning here, before the try, leaves mIsLoading as it is; loadData has already
                // reset it for the newer load.
                if (loadNumber != mLoadNumber) {
                    return;
                }
                try {
                    if (error != null) {
                        throw error;
                    }

                    // A response with current page 2, total 45 and last record 40, for example,
                    // leaves mRecNo below mRecordCount, so scrolling can fetch page 3.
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
                    // Cleared even after an error, so reaching the bottom again retries the page.
                    mIsLoading = false;
                }
            }
        };

        // The active sort is applied only to category listings; stock listings are requested
        // without it.
        Pair<String, String> sort = ToolbarFilterFragment.getActiveSort(getActivity());
        if (mCategoryId != null) {
            ServerHelper.getInstance().getProductsByCategoryId(mCategoryId, page, sort.first,
                    sort.second, productsCallback);
        } else if (mStockId != null) {
            ServerHelper.getInstance().getProductsByStockId(mStockId, page, productsCallback);
        }

        // Marks a request as outstanding until the finally block in its callback clears the flag.
        mIsLoading = true;
    }

    /**
     * Sets the activity title again and opens the toolbar filter if the last completed load left
     * it open; onCreate calls this as well as the RefreshFragmentListener hook.
     */
    @Override
    public void restore() {
        ((ActivityCommunication) getActivity()).setTitle(mTitle);
        if (mToolbarFilterState == ToolbarFilterFragment.ToolbarFilterState.OPENED) {
            ((ToolbarFilterFragment.ToolbarFilterListener) getActivity()).showToolbarFilter(true);
        }
    }
}
