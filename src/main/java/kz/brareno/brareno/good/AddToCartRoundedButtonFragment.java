/*
 * Shows an add-to-cart button for one product, which gives way to increase and decrease buttons
 * with a count once the product is in the cart. Each click changes the cart rows through
 * DatabaseHelper, adjusts the local count, redraws through update and sends a local
 * ACTION_CART_REFRESH broadcast tagged with this instance's random id. Other instances that
 * receive the broadcast read their count again from the database through setup, while the sender
 * skips its own broadcast. Clicks have no effect until setup has bound a product, and until then
 * the count stays at zero.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.UUID;

import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

public final class AddToCartRoundedButtonFragment extends Fragment {
    private static final String EXTRA_CLASS_ID = "classId";
    /**
     * A random id for each instance, put into refresh broadcasts so the receiver can tell its own
     * broadcasts from those of other instances.
     */
    private final String mClassId = UUID.randomUUID().toString();
    private Product mProduct;
    /**
     * Mirrors the product's cart count in the database: setup loads it, and each click then
     * adjusts it locally without reading it again.
     */
    private int mCount;
    private View mButtons;
    private TextView mCountView;
    private TextView mAddToCartView;
    private int mDisplayCountTextSize;
    private View.OnClickListener mAddToCart = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mProduct != null) {
                    // Removes every existing cart row for this product before adding one, so the
                    // cart holds exactly one unit, which matches setting mCount to 1.
                    DatabaseHelper.getInstance(getActivity()).deleteAllProductsFromCart(mProduct.getId());
                    DatabaseHelper.getInstance(getActivity()).addProductToCart(mProduct);
                    mCount = 1;
                    update();
                    sendCartRefresh();
                }
            } catch (Exception e) {
                ExceptionHelper.displayException(getActivity(), e);
            }
        }
    };
    private View.OnClickListener mIncrease = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mProduct != null) {
                    DatabaseHelper.getInstance(getActivity()).addProductToCart(mProduct);
                    mCount++;
                    update();
                    sendCartRefresh();
                }
            } catch (Exception e) {
                ExceptionHelper.displayException(getActivity(), e);
            }
        }
    };
    private View.OnClickListener mDecrease = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mProduct != null) {
                    DatabaseHelper.getInstance(getActivity()).deleteProductFromCart(mProduct);
                    // At a count of 1 this takes mCount to 0, and update then hides the buttons
                    // and brings back the add-to-cart button.
                    mCount--;
                    update();
                    sendCartRefresh();
                }
            } catch (Exception e) {
                ExceptionHelper.displayException(getActivity(), e);
            }
        }
    };
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Ignore refreshes sent by this fragment itself, and any before a product is bound
                if (mProduct != null && !mClassId.equals(intent.getStringExtra(EXTRA_CLASS_ID))) {
                    // Another instance changed the cart, so the count is read again from the
                    // database rather than adjusted.
                    setup(mProduct);
                }
            } catch (Exception e) {
                ExceptionHelper.log(context, e);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCount = 0;
        mProduct = null;
        // Text size in pixels, passed to the display-count formatter on every update.
        mDisplayCountTextSize = getResources().getDimensionPixelSize(R.dimen.font_size_14);

        // The receiver stays registered from onCreate until the matching unregister in onDestroy,
        // across any view recreation in between.
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(mBroadcastReceiver, new IntentFilter(Constants.ACTION_CART_REFRESH));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_to_card_rounded_button, container, false);

        mButtons = view.findViewById(R.id.buttons);
        mCountView = view.findViewById(R.id.count);
        mAddToCartView = view.findViewById(R.id.addToCart);
        mAddToCartView.setOnClickListener(mAddToCart);
        view.findViewById(R.id.increase).setOnClickListener(mIncrease);
        view.findViewById(R.id.decrease).setOnClickListener(mDecrease);

        // If setup ran before the view existed, update skipped drawing then, so the count loaded
        // at that time is drawn here.
        update();

        return view;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    /**
     * Does nothing until onCreateView has found all three views; with no product bound it formats
     * the count with an increment of 0 and a null unit. A count of 2, for example, shows the
     * enabled buttons and hides and disables the add button, while a count of 0 does the opposite.
     */
    private void update() {
        if (mCountView != null && mButtons != null && mAddToCartView != null) {
            float increment = 0;
            String unit = null;
            if (mProduct != null) {
                increment = mProduct.getIncrement();
                unit = mProduct.getUnit();
            }
            mCountView.setText(UtilitiesHelper.getProductsDisplayCount(getActivity(), increment,
                    mCount, unit, mDisplayCountTextSize));

            if (mCount > 0) {
                mButtons.setEnabled(true);
                mButtons.setVisibility(View.VISIBLE);
                mAddToCartView.setEnabled(false);
                mAddToCartView.setVisibility(View.INVISIBLE);
            } else {
                mAddToCartView.setEnabled(true);
                mAddToCartView.setVisibility(View.VISIBLE);
                mButtons.setEnabled(false);
                mButtons.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * May be called before onCreateView, because update then skips drawing and onCreateView draws
     * later; the count shown comes from the database, not from earlier clicks.
     */
    public void setup(@NonNull Product product) {
        mProduct = product;
        mCount = DatabaseHelper.getInstance(getActivity()).getCartProductCount(mProduct);

        update();
    }

    /**
     * Tells other instances to reload, carrying this instance's id so its own receiver ignores the
     * broadcast.
     */
    private void sendCartRefresh() {
        Intent intent = new Intent(Constants.ACTION_CART_REFRESH);
        intent.putExtra(EXTRA_CLASS_ID, mClassId);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
