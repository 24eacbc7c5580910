/*
 * Shows products as cards whose add-to-cart, increase and decrease controls write to the cart
 * database through DatabaseHelper. The adapter caches each product's cart count in mCartCounts,
 * filled by loadCarts in the constructor and again after every change. A tap writes to the
 * database, reloads the counts, redraws that row and broadcasts ACTION_CART_REFRESH tagged with
 * this adapter's random mClassId. Every other adapter that receives the broadcast reloads and
 * redraws all its rows, and the sender skips its own broadcast. The receiver is registered in the
 * constructor and removed only in onDetachedFromRecyclerView, so an owner detaches the adapter
 * (for example with setAdapter(null)) when done with it.
 */
package kz.brareno.brareno.good;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.cart.Cart;
import kz.brareno.brareno.good.productdetail.ProductDetailActivity;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

@SuppressWarnings("WeakerAccess")
public final class ProductsAdapter extends RecyclerView.Adapter<ProductsAdapter.ViewHolder> {
    /**
     * Extra key that carries the sender's mClassId on cart-refresh broadcasts.
     */
    private static final String EXTRA_CLASS_ID = "classId";

    /**
     * Pixel size from font_size_11, passed to getProductsDisplayCount when the count label is
     * built.
     */
    private final int mDisplayCountTextSize;

    private final Context mContext;

    private final List<Product> mDataSet = new ArrayList<>();

    /**
     * Product id to cart count; SparseIntArray.get returns 0 for an id not in the map, which
     * update treats as "not in cart".
     */
    private final SparseIntArray mCartCounts = new SparseIntArray();

    /**
     * Random per-instance id, so onReceive can ignore a broadcast this same adapter sent;
     * afterChange has already redrawn the changed row by then.
     */
    private final String mClassId = UUID.randomUUID().toString();

    /**
     * Assigned only in the constructor and applied to every inflated row by ViewHolder:
     * MATCH_PARENT for full-width lists, or the fixed good_column_width pixels otherwise.
     */
    private int mLayoutWidth;

    /**
     * Kept so onDetachedFromRecyclerView can unregister the same instance that was registered.
     */
    private BroadcastReceiver mReceiver;

    public ProductsAdapter(@NonNull Context ctx, boolean isWidthMatchParent) {
        mContext = ctx;
        mLayoutWidth = isWidthMatchParent ? ViewGroup.LayoutParams.MATCH_PARENT
                : ctx.getResources().getDimensionPixelSize(R.dimen.good_column_width);
        mDisplayCountTextSize = ctx.getResources().getDimensionPixelSize(R.dimen.font_size_11);

        LocalBroadcastManager
                .getInstance(mContext)
                .registerReceiver(mReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                try {
                                    // getStringExtra returns null when the extra is absent, and
                                    // mClassId.equals(null) is false, so a refresh sent without a
                                    // class id also makes this adapter reload.
                                    if (!mClassId.equals(intent.getStringExtra(EXTRA_CLASS_ID))) {
                                        // Any product's count may have changed, so all counts are
                                        // reloaded and every row is rebound, not just one.
                                        loadCarts();
                                        notifyDataSetChanged();
                                    }

                                } catch (Exception e) {
                                    ExceptionHelper.log(context, e);
                                }
                            }
                        }
                        , new IntentFilter(Constants.ACTION_CART_REFRESH));

        // Fills the counts before the first bind, so rows open showing their current cart state.
        loadCarts();
    }

    /**
     * A replaced adapter, or one whose screen set it to null on destroy, stops listening, so the
     * broadcast manager no longer holds it and its context.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater
                .from(mContext)
                .inflate(R.layout.product_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The listeners set below capture this holder and item; each bind replaces them, so a
        // recycled holder always acts on the item it shows now.
        final Product item = mDataSet.get(position);

        ServerHelper
                .getInstance()
                .setImage(holder.itemView.getContext(), item.getImage(), holder.mImage);


        // The badge shows only when both sale color and sale text are non-empty; an empty color
        // also falls back to a transparent background.
        holder.mDiscountCardView.setVisibility(TextUtils.isEmpty(item.getSaleColor())
                || TextUtils.isEmpty(item.getSaleText()) ? View.GONE : View.VISIBLE);
        holder.mDiscountCardView.setCardBackgroundColor(TextUtils.isEmpty(item.getSaleColor())
                ? Color.TRANSPARENT : Color.parseColor(item.getSaleColor()));
        holder.mDiscountText.setText(item.getSaleText());

        holder.mName.setText(item.getName());
        holder.mSize.setText(item.getShortDescriptions());
        holder.mHelpText.setText(item.getHelpText());
        holder.mPrice.setText(UtilitiesHelper.getPrice(mContext
                , item.getPrice(), item.getOldPrice(), item.getMultiplier()));

        holder.mItemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the detail screen, using the product name as its title.
                    ProductDetailActivity.show(mContext, item.getId(), item.getName());

                } catch (Exception e) {
                    ExceptionHelper.displayException(mContext, e);
                }
            }
        });

        holder.mAddToCartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Deletes this product's cart entries by id before adding one, so this button
                    // starts the product again rather than stacking on top of earlier entries.
                    DatabaseHelper.getInstance(mContext).deleteAllProductsFromCart(item.getId());
                    DatabaseHelper.getInstance(mContext).addProductToCart(item);

                    afterChange(holder, item);

                } catch (Exception e) {
                    ExceptionHelper.displayException(mContext, e);
                }
            }
        });

        holder.mIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The new count is read back from the database by afterChange, not computed
                    // here.
                    DatabaseHelper.getInstance(mContext).addProductToCart(item);

                    afterChange(holder, item);

                } catch (Exception e) {
                    ExceptionHelper.displayException(mContext, e);
                }
            }
        });

        holder.mDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The cached count guards the delete: at 0 the tap does nothing, with no
                    // database call and no broadcast.
                    if (mCartCounts.get(item.getId()) > 0) {
                        DatabaseHelper.getInstance(mContext).deleteProductFromCart(item);

                        afterChange(holder, item);
                    }

                } catch (Exception e) {
                    ExceptionHelper.displayException(mContext, e);
                }
            }
        });

        // Initial draw from the cached count, which is 0 when the product is not in the cart.
        update(holder, mCartCounts.get(item.getId()), item);
    }

    /**
     * Order matters: the reload comes first so update shows the stored count, then only this row
     * is redrawn, then the broadcast lets other adapters, such as the detail screen's other strip,
     * catch up.
     */
    private void afterChange(@NonNull ViewHolder holder, Product item) {
        loadCarts();

        update(holder, mCartCounts.get(item.getId()), item);

        sendCartRefresh();
    }

    /**
     * Switches the row between two states, for example count 0 shows the add button on the default
     * background, while count 3 shows the +/- group on the cart background; INVISIBLE rather than
     * GONE keeps the row's layout the same in both states.
     */
    private void update(@NonNull ViewHolder holder, int count, Product item) {
        // Count label is built from the product's increment and unit as well as the raw count.
        holder.mCountView.setText(UtilitiesHelper
                .getProductsDisplayCount(mContext, item.getIncrement(), count
                        , item.getUnit(), mDisplayCountTextSize));

        if (count > 0) {
            holder.mButtons.setEnabled(true);
            holder.mButtons.setVisibility(View.VISIBLE);

            holder.mAddToCartView.setEnabled(false);
            holder.mAddToCartView.setVisibility(View.INVISIBLE);

            holder.itemView.setBackgroundResource(R.drawable.product_list_item_bg_cart);

        } else {
            holder.mAddToCartView.setEnabled(true);
            holder.mAddToCartView.setVisibility(View.VISIBLE);

            holder.mButtons.setEnabled(false);
            holder.mButtons.setVisibility(View.INVISIBLE);

            holder.itemView.setBackgroundResource(R.drawable.product_list_item_bg_default);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Replaces the list; a null array leaves it empty and still notifies.
     */
    public void refresh(Product[] data) {
        mDataSet.clear();
        append(data);
    }

    public void append(Product[] data) {
        // A null array adds nothing, but the list is still redrawn.
        if (data != null) {
            mDataSet.addAll(Arrays.asList(data));
        }
        notifyDataSetChanged();
    }

    /**
     * Tagged with mClassId, so only other adapters act on it.
     */
    private void sendCartRefresh() {
        Intent intent = new Intent(Constants.ACTION_CART_REFRESH);
        intent.putExtra(EXTRA_CLASS_ID, mClassId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void loadCarts() {
        // Cleared first so products that left the cart drop back to 0; a null result leaves every
        // count at 0, and a repeated id keeps its last count.
        mCartCounts.clear();

        Cart[] carts = DatabaseHelper.getInstance(mContext).getCartProducts();
        if (carts != null) {
            for (Cart item : carts) {
                mCartCounts.put(item.getId(), item.getCount());
            }
        }
    }

    /**
     * Inner rather than static so the constructor can read the adapter's mLayoutWidth.
     */
    final class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView mDiscountCardView;
        private final TextView mDiscountText;
        private final ImageView mImage;
        private final TextView mName;
        private final TextView mSize;
        private final TextView mPrice;
        private final View mItemContainer;
        private final View mAddToCartView;
        private final View mButtons;
        private final TextView mCountView;
        private final View mIncrease;
        private final View mDecrease;
        private final TextView mHelpText;

        ViewHolder(View itemView) {
            super(itemView);

            // Inflating with the parent and attachToRoot false gives the row layout params from
            // the parent, so getLayoutParams is set here and its width can be overridden.
            itemView.getLayoutParams().width = mLayoutWidth;

            mDiscountCardView = itemView.findViewById(R.id.discountCardView);
            mDiscountText = itemView.findViewById(R.id.discountText);
            mImage = itemView.findViewById(R.id.image);
            mName = itemView.findViewById(R.id.name);
            mSize = itemView.findViewById(R.id.size);
            mPrice = itemView.findViewById(R.id.price);
            mItemContainer = itemView.findViewById(R.id.itemContainer);
            mAddToCartView = itemView.findViewById(R.id.addToCart);
            mButtons = itemView.findViewById(R.id.buttons);
            mCountView = itemView.findViewById(R.id.cartCount);
            mIncrease = itemView.findViewById(R.id.increase);
            mDecrease = itemView.findViewById(R.id.decrease);
            mHelpText = itemView.findViewById(R.id.helpText);
        }
    }
}
