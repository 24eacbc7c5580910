/*
 * Shows a paged list of the signed-in user's orders for one OrderStatus, fetched from the server
 * with the stored user token. loadData starts a fresh load: it resets the paging fields, clears
 * the adapter and requests page 1. It runs when the view is created and on each pull-to-refresh.
 * The scroll listener requests the next page with loadPage once the last row is visible and the
 * server has reported more records. Each load takes a new mLoadNumber, so responses that belong to
 * an earlier load are ignored.
 */
package kz.brareno.brareno.account.order;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.RefreshLayoutFragment;
import kz.brareno.brareno.good.Pagination;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

public class OrdersHistoryFragment extends Fragment {
    /**
     * Key under which newInstance stores the status as an int; onCreate reads it back with
     * OrderStatus.fromInt.
     */
    private static final String ARG_STATUS = "param";

    /**
     * Created once per fragment instance and reused by every view the fragment inflates; loadData
     * empties it before each fresh load.
     */
    private final OrdersAdapter mOrdersAdapter = new OrdersAdapter();
    private RefreshLayoutFragment mRefreshLayout;
    private TextView mNoPurchases;

    /**
     * True while a page request is outstanding, so that repeated scroll events do not start
     * duplicate requests.
     */
    private boolean mIsLoading;
    /**
     * Last page number the server reported (getCurrentPage); the scroll listener asks for mPage +
     * 1.
     */
    private int mPage;
    /**
     * Total record count reported by the server (getTotal).
     */
    private int mRecordCount;
    /**
     * Position of the last record received (getTo). For example, total 25 and to 10 means more
     * pages remain; to 25 stops further page loads.
     */
    private int mRecNo;
    /**
     * Counts the loads loadData starts, so that a page answered for an earlier one is dropped.
     */
    private int mLoadNumber;
    /**
     * Status sent with each request; it defaults to IN_PROCESSING when the fragment has no
     * arguments.
     */
    private OrderStatus mStatus;

    public OrdersHistoryFragment() {
    }

    /**
     * Use this factory instead of the constructor so the status survives in the arguments bundle
     * when the fragment is recreated.
     */
    public static OrdersHistoryFragment newInstance(OrderStatus status) {
        OrdersHistoryFragment fragment = new OrdersHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_STATUS, status.toInt());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsLoading = false;
        mPage = 0;
        mRecordCount = 0;
        mRecNo = 0;
        mStatus = OrderStatus.IN_PROCESSING;
        if (getArguments() != null) {
            mStatus = OrderStatus.fromInt(getArguments().getInt(ARG_STATUS));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_orders_history, container, false);
        setupRecyclerView(view);
        mNoPurchases = view.findViewById(R.id.noPurchases);
        mNoPurchases.setVisibility(View.GONE);
        // The refresh layout is a child fragment declared in the inflated layout. It must be
        // looked up before the loadData call below, because loadData calls setRefreshing on it.
        mRefreshLayout = (RefreshLayoutFragment) getChildFragmentManager().findFragmentById(R.id.refreshLayoutFragment);
        mRefreshLayout.setup(view.findViewById(R.id.root), new RefreshLayoutFragment.Callback() {
            @Override
            public void reload() {
                try {
                    loadData();
                } catch (Exception ex) {
                    ExceptionHelper.displayException(getActivity(), ex);
                }
            }
        });
        // Loads from page 1 on every view creation, so returning to this screen re-fetches the
        // list.
        loadData();
        return view;
    }

    private void setupRecyclerView(@NonNull View view) {
        final LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mOrdersAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The last row is visible when the visible row count plus the first visible
                // position reaches the item count. For example, with 10 items, first visible 4 and
                // 6 visible, 4 + 6 >= 10, so page mPage + 1 is requested, but only if no request
                // is pending and mRecNo < mRecordCount.
                if (!mIsLoading && mRecNo < mRecordCount && (manager.getChildCount() + manager.findFirstVisibleItemPosition() >= manager.getItemCount())) {
                    // Passes no callback, so later pages leave the empty-state label and the
                    // refresh spinner alone.
                    loadPage(mPage + 1, null);
                }
            }
        });
    }

    /**
     * mIsLoading is cleared even if an older request is still in flight, because the increment of
     * mLoadNumber makes that older response return early.
     */
    private void loadData() {
        mPage = 1;
        mRecordCount = 0;
        mRecNo = 0;
        mIsLoading = false;
        mLoadNumber++;
        mRefreshLayout.setRefreshing(true);
        mOrdersAdapter.refresh(null);
        loadPage(mPage, new ServerHelper.ServiceCallback<Object>() {
            @Override
            public void onResponse(Object response, Exception error) {
                // Runs only on the success path; on error loadPage hands the exception to setError
                // and never calls this callback.
                mNoPurchases.setVisibility(mOrdersAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadPage(int pageNumber, final ServerHelper.ServiceCallback<Object> callback) {
        // Captured at request time and compared in the response, so a page arriving after a newer
        // loadData is discarded.
        final int loadNumber = mLoadNumber;
        ServerHelper.getInstance().getOrdersHistory(
                PreferencesHelper.getUserToken(getActivity()),
                pageNumber,
                mStatus,
                new ServerHelper.ServiceCallback<Pagination<Order[]>>() {
                    @Override
                    public void onResponse(Pagination<Order[]> response, Exception error) {
                        // This early return also skips the finally block, so a stale response
                        // cannot clear the flag that belongs to the newer load's request.
                        if (loadNumber != mLoadNumber)
                            return;
                        try {
                            // Sends server errors into the same catch block as exceptions thrown
                            // while reading the response.
                            if (error != null)
                                throw error;
                            // Paging state is taken from the server's answer, not from pageNumber,
                            // so the next scroll request follows what the server returned.
                            mPage = response.getCurrentPage();
                            mRecordCount = response.getTotal();
                            mRecNo = response.getTo();
                            mOrdersAdapter.append(response.getData());
                            if (callback != null)
                                callback.onResponse(null, null);
                        } catch (Exception ex) {
                            // Failures go to the refresh layout, and the caller's callback is not
                            // invoked.
                            mRefreshLayout.setError(ex);
                        } finally {
                            // Cleared on both success and failure so scrolling can request pages
                            // again.
                            mIsLoading = false;
                        }
                    }
                }
        );
        // Marked as loading once the request has been handed to ServerHelper.
        mIsLoading = true;
    }

    /**
     * Holds the orders in arrival order, page after page, and opens the order's detail screen when
     * a row is tapped.
     */
    private final class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {
        private final List<Order> mDataSet = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.orders_history_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Order item = mDataSet.get(position);
            holder.mOrderNumber.setText(String.valueOf(item.getOrderNumber()));
            holder.mOrderTime.setText(UtilitiesHelper.dateToStr(item.getCreatedAt(), Constants.DATE_TIME_FORMAT));
            // Each bind installs a new listener that captures this position's order, so recycled
            // rows open the correct order.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The detail screen receives the order id and a title made of the order_no
                        // string followed by the order number.
                        OrdersHistoryDetailActivity.show(
                                getActivity(),
                                item.getId(),
                                getString(R.string.order_no).concat(String.valueOf(item.getOrderNumber())));
                    } catch (Exception ex) {
                        ExceptionHelper.displayException(getActivity(), ex);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        /**
         * Replaces the whole list; passing null leaves it empty, which loadData uses to clear old
         * results.
         */
        void refresh(Order[] data) {
            mDataSet.clear();
            append(data);
        }

        /**
         * Null data is skipped, but observers are still notified so the list redraws.
         * notifyDataSetChanged rebinds every row, not only the appended ones.
         */
        void append(Order[] data) {
            if (data != null)
                mDataSet.addAll(Arrays.asList(data));
            notifyDataSetChanged();
        }

        /**
         * Keeps the two text views found in the row layout so binding does not search the view
         * tree again.
         */
        final class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mOrderNumber;
            private final TextView mOrderTime;

            ViewHolder(View itemView) {
                super(itemView);
                mOrderNumber = itemView.findViewById(R.id.orderNumber);
                mOrderTime = itemView.findViewById(R.id.orderTime);
            }
        }
    }
}
