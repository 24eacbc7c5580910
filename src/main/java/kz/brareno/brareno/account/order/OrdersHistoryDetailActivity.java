/*
 * Shows one order's header, line items and price totals. show passes the order id and a title.
 * onCreate sets the title, prepares the product list, wires the refresh layout fragment so its
 * reload callback repeats the request, and loads once. loadData fetches the OrderDetail with the
 * user token. On success it fills the header views, hands the products to CartAdapter and computes
 * the subtotal from that adapter's data. On an error or an empty response it passes the exception
 * to the refresh layout instead.
 */
package kz.brareno.brareno.account.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.RefreshLayoutFragment;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.cart.Cart;
import kz.brareno.brareno.good.productdetail.ProductDetailActivity;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

public final class OrdersHistoryDetailActivity extends ToolbarAppCompatActivity {
    private static final String EXTRA_ORDER_ID = "orderId";
    private static final String EXTRA_TITLE = "title";

    public static void show(@NonNull final Context ctx, final int orderId, @NonNull final String title) {
        final Intent intent = new Intent(ctx, OrdersHistoryDetailActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        intent.putExtra(EXTRA_TITLE, title);
        ctx.startActivity(intent);
    }

    /**
     * The adapter is created with the activity, so setupRecyclerView can attach it before any data
     * arrives; it shows nothing until refresh is called.
     */
    private CartAdapter mCartAdapter = new CartAdapter();
    private int mOrderId;
    private RefreshLayoutFragment mRefreshLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_orders_history_detail);
        setupToolbar();

        final ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        // A missing extra yields order id 0, which is then sent in the request unchanged.
        mOrderId = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);
        setupRecyclerView();

        mRefreshLayout =
                (RefreshLayoutFragment)getSupportFragmentManager().findFragmentById(R.id.refreshLayoutFragment);
        // Exceptions thrown while starting a reload are shown here; failures reported in the
        // response go to setError inside loadData.
        mRefreshLayout.setup(findViewById(R.id.root), new RefreshLayoutFragment.Callback() {
            @Override
            public void reload() {
                try {
                    loadData();
                } catch (final Exception e) {
                    ExceptionHelper.displayException(OrdersHistoryDetailActivity.this, e);
                }
            }
        });

        loadData();
    }

    private void loadData() {
        // Progress is shown for the whole request and is cleared here only on success; failures go
        // to setError.
        mRefreshLayout.setRefreshing(true);
        ServerHelper.getInstance().getOrderDetail(
                PreferencesHelper.getUserToken(this), mOrderId, new ServerHelper.ServiceCallback<OrderDetail>() {
                    @Override
                    public void onResponse(final OrderDetail response, final Exception error) {
                        try {
                            if (error != null) {
                                throw error;
                            }
                            // A null response without an error is turned into a readable
                            // exception, so it takes the same error path.
                            if (response == null) {
                                throw new Exception(getString(R.string.cant_load_order_data));
                            }

                            // Order matters here: setupSubTotal reads the adapter's array, so
                            // refresh must run before it.
                            setup(response);
                            mCartAdapter.refresh(response.getProducts());
                            setupSubTotal();
                            mRefreshLayout.setRefreshing(false);
                        } catch (final Exception e) {
                            mRefreshLayout.setError(e);
                        }
                    }
                });
    }

    /**
     * Fills the header fields. The address text comes from the order's own toString with a single
     * space as separator, and both money values use the format_tg pattern.
     */
    private void setup(@NonNull final OrderDetail detail) {
        ((TextView) findViewById(R.id.orderNumber)).setText(String.valueOf(detail.getOrderNumber()));
        ((TextView) findViewById(R.id.orderTime)).setText(
                UtilitiesHelper.dateToStr(detail.getCreatedAt(), Constants.DATE_TIME_FORMAT));
        ((TextView) findViewById(R.id.status)).setText(OrderStatus.fromInt(detail.getStatus()).toString(this));
        ((TextView) findViewById(R.id.address)).setText(detail.toString(this, " "));
        ((TextView) findViewById(R.id.note)).setText(detail.getDescriptions());
        ((TextView) findViewById(R.id.rootDelivery)).setText(String.format(
                getString(R.string.format_tg), detail.getDeliveryPrice()));
        ((TextView) findViewById(R.id.rootTotalSum)).setText(String.format(
                getString(R.string.format_tg), detail.getTotal()));
    }

    private void setupRecyclerView() {
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The number of rows changes with each order loaded.
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mCartAdapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    /**
     * Sums the line totals as a float. For example, lines of 1500 and 250.5 give 1750.5, which is
     * then formatted with format_tg. With no products getItemCount is 0 and the subtotal shows 0.
     * Delivery is not added here; the overall total comes from the order itself.
     */
    private void setupSubTotal() {
        float sum = 0f;
        for(int i = 0; i < mCartAdapter.getItemCount(); i++) {
            // Reads the adapter's array directly, which works because CartAdapter is a nested
            // class of this activity.
            sum += mCartAdapter.mDataSet[i].getTotal();
        }
        ((TextView) findViewById(R.id.rootSubTotal)).setText(String.format(getString(R.string.format_tg), sum));
    }

    private final class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {
        /**
         * Null until the first successful load; getItemCount treats null as an empty list.
         */
        private Cart[] mDataSet = null;

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new ViewHolder(LayoutInflater.from(OrdersHistoryDetailActivity.this)
                    .inflate(R.layout.order_detail_cart_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The click listener is replaced on every bind, so a recycled row opens the product it
            // currently shows.
            final Cart item = mDataSet[position];
            holder.mCount.setText(String.valueOf(item.getCount()));
            // Image loading is delegated to ServerHelper, with this activity as context.
            ServerHelper.getInstance().setImage(OrdersHistoryDetailActivity.this, item.getImage(), holder.mImage);
            holder.mName.setText(item.getName());
            holder.mPrice.setText(
                    String.format(getString(R.string.format_tg), item.getPrice()));
            holder.mTotal.setText(String.format(getString(R.string.format_tg), item.getTotal()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        // Opens the product detail using this line's product id and name.
                        ProductDetailActivity.show(OrdersHistoryDetailActivity.this, item.getId(), item.getName());
                    } catch (Exception e) {
                        ExceptionHelper.displayException(OrdersHistoryDetailActivity.this, e);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataSet != null ? mDataSet.length : 0;
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mCount;
            private final ImageView mImage;
            private final TextView mName;
            private final TextView mPrice;
            private final TextView mTotal;

            private ViewHolder(final View itemView) {
                super(itemView);

                mCount = itemView.findViewById(R.id.count);
                mImage = itemView.findViewById(R.id.image);
                mName = itemView.findViewById(R.id.name);
                mPrice = itemView.findViewById(R.id.price);
                mTotal = itemView.findViewById(R.id.total);
            }
        }

        /**
         * Replaces the whole array and redraws every row; nothing is diffed.
         */
        private void refresh(final Cart[] data) {
            mDataSet = data;
            notifyDataSetChanged();
        }
    }
}
