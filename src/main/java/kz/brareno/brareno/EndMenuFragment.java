/*
 * Drawer panel that lists the cart stored in the local database, shows subtotal, delivery fee and
 * grand total, and lets the user swipe a row left to remove it. setup reloads the adapter from the
 * database, then setupData recomputes the sums and toggles between the empty-cart view and the
 * content root. A deletion updates the list in place and broadcasts ACTION_CART_REFRESH tagged
 * with this instance's id; the receiver reloads only for refreshes not carrying that id. Rows and
 * the checkout button open other screens and close the host's drawers.
 */
package kz.brareno.brareno;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kz.brareno.brareno.cart.Cart;
import kz.brareno.brareno.cart.CheckoutActivity;
import kz.brareno.brareno.good.productdetail.ProductDetailActivity;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

public final class EndMenuFragment extends Fragment {
    private static final String EXTRA_CLASS_ID = "classId";

    private final CartAdapter mCartAdapter = new CartAdapter();
    /**
     * Random per instance; sent with this fragment's own broadcasts so its receiver can tell them
     * apart from refreshes raised elsewhere.
     */
    private final String mClassId = UUID.randomUUID().toString();
    private int mDisplayCountTextSize;
    private View mEmptyCart;
    private View mRoot;
    private View mView;
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // mView is null until onCreateView runs, because the receiver is registered
                // earlier in onCreate; skipping then loses nothing since onCreateView calls setup
                // itself.
                if (mView != null && !mClassId.equals(intent.getStringExtra(EXTRA_CLASS_ID)))
                    setup();
            } catch (Exception error) {
                ExceptionHelper.log(context, error);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pixel size handed to the count formatter for every row.
        mDisplayCountTextSize = getResources().getDimensionPixelSize(R.dimen.font_size_14);
        // Registered in onCreate and removed in onDestroy, so the fragment keeps listening while
        // its view is destroyed and recreated.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_CART_REFRESH));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_end_menu, container, false);
        mEmptyCart = mView.findViewById(R.id.emptyCart);
        mRoot = mView.findViewById(R.id.root);
        mView.findViewById(R.id.checkout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The host activity must implement DrawerMenuListener; otherwise the cast
                    // after starting checkout throws and the error is shown through
                    // ExceptionHelper.
                    CheckoutActivity.show(getActivity());
                    ((DrawerMenuListener) getActivity()).closeDrawers();
                } catch (Exception error) {
                    ExceptionHelper.displayException(getActivity(), error);
                }
            }
        });
        setupRecyclerView();
        setup();
        return mView;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void setup() {
        // Shows the empty state up front; setupData switches to the content root only if the
        // reloaded list has rows.
        mEmptyCart.setVisibility(View.VISIBLE);
        mRoot.setVisibility(View.GONE);
        mCartAdapter.refresh(DatabaseHelper.getInstance(getActivity()).getCartProducts());
        setupData();
    }

    private void setupData() {
        float total = 0;

        for (int i = 0; i < mCartAdapter.getItemCount(); i++) {
            // Reads the adapter's private list directly, which is allowed because CartAdapter is
            // an inner class of this fragment.
            total += mCartAdapter.mDataSet.get(i).getTotal();
        }

        DeliveryPrice deliveryPrice = DatabaseHelper.getInstance(getActivity()).getDeliveryPrice();
        float deliveryPriceValue = 0F;

        // Fee rule: a max of zero or less charges the fee always; otherwise it applies only while
        // 0 < total < max. E.g. fee 500, max 5000: total 3000 gives 500, total 6000 or 0 gives 0.
        // With no stored record the delivery line shows the unknown text and nothing is added to
        // the total.
        if (deliveryPrice != null) {
            if (deliveryPrice.getMaxDeliveryPrice() <= 0F)
                deliveryPriceValue = deliveryPrice.getDeliveryPrice();
            else if (total > 0F && total < deliveryPrice.getMaxDeliveryPrice())
                deliveryPriceValue = deliveryPrice.getDeliveryPrice();
            else
                deliveryPriceValue = 0F;
        }

        ((TextView) mView.findViewById(R.id.rootSubTotal)).setText(String.format(getString(R.string.format_tg), total));
        ((TextView) mView.findViewById(R.id.rootDelivery)).setText(deliveryPrice != null ? String.format(getString(R.string.format_tg), deliveryPriceValue) : getString(R.string.unknown));
        ((TextView) mView.findViewById(R.id.rootTotalSum)).setText(String.format(getString(R.string.format_tg), total + deliveryPriceValue));
        if (mCartAdapter.getItemCount() == 0) {
            mEmptyCart.setVisibility(View.VISIBLE);
            mRoot.setVisibility(View.GONE);
        } else {
            mRoot.setVisibility(View.VISIBLE);
            mEmptyCart.setVisibility(View.GONE);
        }
    }

    private void setupRecyclerView() {
        final RecyclerView recyclerView = mView.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mCartAdapter);

        // Rows are swipe-to-delete only: no drag directions are enabled, only LEFT swipes, and
        // onMove refuses any move.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                try {
                    // Errors from the delete are shown to the user instead of escaping the swipe
                    // handler.
                    mCartAdapter.delete(viewHolder.getAdapterPosition());
                } catch (Exception error) {
                    ExceptionHelper.displayException(getActivity(), error);
                }
            }
        });

        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private final class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {
        private final List<Cart> mDataSet = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Cart item = mDataSet.get(position);

            holder.mCount.setText(UtilitiesHelper.getProductsDisplayCount(getActivity(), item.getIncrement(), item.getCount(), item.getUnit(), mDisplayCountTextSize));
            ServerHelper.getInstance().setImage(getActivity(), item.getImage(), holder.mImage);
            holder.mName.setText(item.getName());
            // Subtitle joins the short description and the unit price with " * ".
            holder.mShortDescription.setText(UtilitiesHelper.concat(" * ", item.getShortDescription(), String.format(getString(R.string.format_tg), item.getPrice())));
            holder.mTotal.setText(String.format(getString(R.string.format_tg), item.getTotal()));
            // Set on every bind because holders are recycled; the listener captures this row's
            // item so a click opens that product.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        ProductDetailActivity.show(getActivity(), item.getId(), item.getName());
                        ((DrawerMenuListener) getActivity()).closeDrawers();
                    } catch (Exception error) {
                        ExceptionHelper.displayException(getActivity(), error);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        private void refresh(Cart[] dataSet) {
            mDataSet.clear();
            // A null array from the database leaves the list empty.
            if (dataSet != null)
                mDataSet.addAll(Arrays.asList(dataSet));
            notifyDataSetChanged();
        }

        private void delete(int position) {
            // Positions at or past the end of the list are ignored.
            if (position < mDataSet.size()) {
                DatabaseHelper.getInstance(getActivity()).deleteAllProductsFromCart(mDataSet.get(position).getId());
                mDataSet.remove(position);
                Intent intent = new Intent(Constants.ACTION_CART_REFRESH);
                // Tagging with mClassId makes this fragment's own receiver skip the broadcast, so
                // other listeners refresh while this list updates through notifyItemRemoved
                // instead of a full reload.
                intent.putExtra(EXTRA_CLASS_ID, mClassId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                notifyItemRemoved(position);
                // Recomputes totals and shows the empty view once the last row is gone.
                setupData();
            }
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mCount;
            private final ImageView mImage;
            private final TextView mName;
            private final TextView mShortDescription;
            private final TextView mTotal;

            private ViewHolder(View itemView) {
                super(itemView);
                mCount = itemView.findViewById(R.id.count);
                mImage = itemView.findViewById(R.id.image);
                mName = itemView.findViewById(R.id.name);
                mShortDescription = itemView.findViewById(R.id.shortDescription);
                mTotal = itemView.findViewById(R.id.total);
            }
        }
    }
}
