/*
 * Builds the explore screen: a vertical list of stock banners followed by category cards, fetched
 * from the server. The list sits inside a child RefreshLayoutFragment that handles pull-to-refresh
 * and errors. onCreateView sets up the list, wires the refresh callback to loadData, and starts
 * the first load. loadData fetches stocks and then categories, joins them into one array in that
 * order, and hands it to the inner Adapter. The Adapter picks a holder type for each element from
 * its class, and the item decoration's spacing depends on stocks coming before categories.
 */
package kz.brareno.brareno.explore;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.brareno.brareno.ActivityCommunication;
import kz.brareno.brareno.R;
import kz.brareno.brareno.RefreshFragmentListener;
import kz.brareno.brareno.RefreshLayoutFragment;
import kz.brareno.brareno.category.Category;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;

public final class ExploreFragment extends Fragment implements RefreshFragmentListener {
    /**
     * The adapter is a field, not part of the view, so the same instance and its last data set are
     * reattached whenever onCreateView runs again.
     */
    private final Adapter mAdapter = new Adapter();
    private RefreshLayoutFragment mRefreshLayout;

    public static ExploreFragment newInstance() {
        return new ExploreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        setupRecyclerView(recyclerView);
        // The cast assumes the layout declares a RefreshLayoutFragment under this id. It must be
        // assigned before loadData, which uses it.
        mRefreshLayout = (RefreshLayoutFragment) getChildFragmentManager().findFragmentById(R.id.refreshLayoutFragment);
        mRefreshLayout.setup(recyclerView, new RefreshLayoutFragment.Callback() {
            @Override
            public void reload() {
                try {
                    loadData();
                } catch (Exception e) {
                    ExceptionHelper.displayException(getActivity(), e);
                }
            }
        });

        // Runs the first load when the view is created. Later loads come from the refresh callback
        // above.
        loadData();

        return view;
    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // The spacing is read once, when the decoration is created, and then reused for every
            // item.
            private final int mSpace = getResources().getDimensionPixelSize(R.dimen.card_item_decoration_margin);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);

                // Category cards get spacing below, and above too when they follow a stock; the last item gets none
                if (position < parent.getAdapter().getItemCount() - 1) {
                    // Example with [stock, stock, cat, cat, cat]: position 2 gets top and bottom
                    // space, position 3 gets bottom only, and position 4, the last item, gets
                    // none. The stock banners get no offsets.
                    boolean isTop = ((position > 0) && (parent.getAdapter().getItemViewType(position - 1) == Adapter.VIEW_TYPE_STOCK));

                    if (parent.getAdapter().getItemViewType(position) == Adapter.VIEW_TYPE_CATEGORY) {
                        if (isTop) outRect.top = mSpace;
                        outRect.bottom = mSpace;
                    }
                }
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void restore() {
        ((ActivityCommunication) getActivity()).setTitle(getString(R.string.explore));
    }

    private void loadData() {
        // The spinner turns on before both requests and turns off only after categories have been
        // added to the adapter.
        mRefreshLayout.setRefreshing(true);
        ServerHelper.getInstance().getStocks(new ServerHelper.ServiceCallback<Stock[]>() {
            @Override
            public void onResponse(Stock[] stocks, Exception error) {
                try {
                    // Rethrowing sends a server error to the catch block below, which passes it to
                    // setError and skips the categories request.
                    if (error != null) throw error;
                    final List<Object> data = new ArrayList<>();
                    // A null stocks array counts as an empty list, not as an error.
                    if (stocks != null) data.addAll(Arrays.asList(stocks));

                    // Categories are requested only after stocks succeed, which keeps every stock
                    // ahead of every category in the final array.
                    ServerHelper.getInstance().getCategories(new ServerHelper.ServiceCallback<Category[]>() {
                        @Override
                        public void onResponse(Category[] categories, Exception error) {
                            try {
                                if (error != null) throw error;
                                if (categories != null) data.addAll(Arrays.asList(categories));
                                // Replaces the whole data set at once, with stocks first and
                                // categories after.
                                mAdapter.refresh(data.toArray(new Object[data.size()]));
                                mRefreshLayout.setRefreshing(false);
                            } catch (Exception e) {
                                mRefreshLayout.setError(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    mRefreshLayout.setError(e);
                }
            }
        });
    }

    private final class Adapter extends RecyclerView.Adapter<ExploreViewHolder> {
        /**
         * The adapter uses these view types to pick holders, and the item decoration uses them to
         * decide spacing.
         */
        private static final int VIEW_TYPE_CATEGORY = 1;
        private static final int VIEW_TYPE_STOCK = 2;

        /**
         * This is null until the first load finishes. getItemCount treats null as zero items.
         */
        private Object[] mDataSet = null;

        @Override
        public ExploreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ExploreViewHolder holder = null;

            // The view type from getItemViewType picks both the row layout and the holder class.
            switch (viewType) {
                case VIEW_TYPE_CATEGORY:
                    holder = new CategoryViewHolder((ActivityCommunication) getActivity(), LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_list_item_category, parent, false));
                    break;
                case VIEW_TYPE_STOCK:
                    holder = new StockViewHolder((ActivityCommunication) getActivity(), LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_list_item_stock, parent, false));
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ExploreViewHolder holder, int position) {
            // Each holder casts the element to its own model type, so the element's class has to
            // match the view type chosen for its position.
            holder.bind(mDataSet[position]);
        }

        @Override
        public int getItemCount() {
            return (mDataSet != null) ? mDataSet.length : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // INVALID_TYPE marks an item that is neither a Category nor a Stock.
            int viewType = RecyclerView.INVALID_TYPE;
            Object item = mDataSet[position];

            if (item != null) {
                if (item instanceof Category) viewType = VIEW_TYPE_CATEGORY;
                else if (item instanceof Stock) viewType = VIEW_TYPE_STOCK;
            }

            return viewType;
        }

        /**
         * notifyDataSetChanged rebinds every row. There is no per-item diff.
         */
        private void refresh(Object[] data) {
            mDataSet = data;
            notifyDataSetChanged();
        }
    }
}
