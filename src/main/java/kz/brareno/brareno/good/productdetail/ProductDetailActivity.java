/*
 * Product detail screen, started through show with a product id and title. loadData chains three
 * requests: the product, then page 1 of the same brand, then page 1 of its category with the
 * active sort. Each next request starts inside the previous callback, and setup renders everything
 * only after the last one answers. The refresh spinner is turned on at the start and turned off
 * only at the end of the chain, while errors go to the refresh layout's setError. mProduct,
 * mSameBrand and mSimilarProducts are the state those callbacks fill and setup reads. Menu items
 * open the cart drawer, search or a share chooser. An image tap opens ZoomedImageActivity at the
 * current page.
 */
package kz.brareno.brareno.good.productdetail;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kz.brareno.brareno.DrawerMenuListener;
import kz.brareno.brareno.R;
import kz.brareno.brareno.RefreshLayoutFragment;
import kz.brareno.brareno.SearchActivity;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.ToolbarFilterFragment;
import kz.brareno.brareno.ViewPagerIndicatorFragment;
import kz.brareno.brareno.decorations.SpaceHorizontalItemDecoration;
import kz.brareno.brareno.good.AddToCartRoundedButtonFragment;
import kz.brareno.brareno.good.Pagination;
import kz.brareno.brareno.good.Product;
import kz.brareno.brareno.good.ProductsAdapter;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

public final class ProductDetailActivity extends ToolbarAppCompatActivity
        implements ImageFragment.OnClickListener, DrawerMenuListener {

    private static final String EXTRA_PRODUCT_ID = "productId";
    private static final String EXTRA_TITLE = "title";

    /**
     * The extras are read back in onCreate, where a missing id becomes 0.
     */
    public static void show(@NonNull Context ctx, int productId, @NonNull String title) {
        Intent intent = new Intent(ctx, ProductDetailActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_TITLE, title);
        ctx.startActivity(intent);
    }

    private int mProductId;

    private DrawerLayout mDrawer;

    private RefreshLayoutFragment mRefreshLayout;

    private Product mProduct;

    private Product[] mSameBrand;

    private Product[] mSimilarProducts;

    /**
     * Аниматор для переключения картинок.
     */
    private ViewPagerIndicatorFragment mViewPagerIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_detail);
        super.setupToolbar();

        // share and onImageClick test mProduct for null, so both do nothing until a product load
        // succeeds.
        mProduct = null;
        mSameBrand = null;
        mSimilarProducts = null;

        mProductId = getIntent().getIntExtra(EXTRA_PRODUCT_ID, 0);
        mDrawer = findViewById(R.id.drawer_layout);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        }

        // The cast assumes the layout holds a RefreshLayoutFragment with this id; pull-to-refresh
        // then reruns the whole chain through reload.
        mRefreshLayout = (RefreshLayoutFragment) getSupportFragmentManager()
                .findFragmentById(R.id.refreshLayoutFragment);

        mRefreshLayout.setup(findViewById(R.id.nestedScrollView)
                , new RefreshLayoutFragment.Callback() {
                    @Override
                    public void reload() {
                        try {
                            loadData();

                        } catch (Exception e) {
                            ExceptionHelper.displayException(ProductDetailActivity.this, e);
                        }
                    }
                });

        // First load; later loads come only from the refresh layout.
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.good_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; anything else, such as the toolbar's home item, is left
        // to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.cart:
                mDrawer.openDrawer(GravityCompat.END);
                break;

            case R.id.search:
                SearchActivity.show(this);
                break;

            case R.id.share:
                share();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // While the cart drawer at END is open, back closes it instead of leaving the screen.
        if (mDrawer != null && mDrawer.isDrawerOpen(GravityCompat.END)) {
            mDrawer.closeDrawers();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onImageClick() {
        try {
            // Passes the merged image list built in loadData and the pager's current page, so the
            // zoomed view opens on the image the user tapped.
            if (mProduct != null && mProduct.getImages() != null) {
                ZoomedImageActivity.show(this, mProduct.getImages()
                        , mViewPagerIndicator.getCurrentItem());
            }

        } catch (Exception e) {
            ExceptionHelper.displayException(this, e);
        }
    }

    /**
     * Only a failed or empty product response stops the chain with setError. A failed brand or
     * category request just leaves that strip's array null, and setup still runs.
     */
    private void loadData() {
        mRefreshLayout.setRefreshing(true);

        ServerHelper
                .getInstance()
                .getProduct(mProductId, new ServerHelper.ServiceCallback<Product>() {
                    @Override
                    public void onResponse(Product detail, Exception error) {
                        try {
                            if (error != null) {
                                // Rethrown so request errors and code errors take the same catch
                                // and reach setError.
                                throw error;

                            } else if (detail == null) {
                                throw new Exception(getString(R.string.cant_load_product_data));
                            }

                            mProduct = detail;

                            // the main image goes first, followed by the gallery
                            List<String> images = new ArrayList<>();

                            // Worked example: main image "a" and gallery ["b","c"] become
                            // ["a","b","c"]; when both are empty, the product's images are left as
                            // the server sent them.
                            if (!TextUtils.isEmpty(mProduct.getImage())) {
                                images.add(mProduct.getImage());
                            }

                            if (mProduct.getImages() != null) {
                                images.addAll(Arrays.asList(mProduct.getImages()));
                            }

                            if (!images.isEmpty()) {
                                mProduct.setImages(images.toArray(new String[images.size()]));
                            }

                            ServerHelper
                                    .getInstance()
                                    .getProductsByBrandId(detail.getBrandId(), 1
                                            , new ServerHelper.ServiceCallback<Pagination<Product[]>>() {
                                                @Override
                                                public void onResponse(Pagination<Product[]> fromBrands
                                                        , Exception error) {
                                                    try {
                                                        // Reset on each answer so a failed request shows an
                                                        // empty strip rather than data from an earlier load.
                                                        mSameBrand = null;

                                                        if (error == null && fromBrands != null) {
                                                            mSameBrand = fromBrands.getData();
                                                        }

                                                        // The active sort pair's two parts are sent with the
                                                        // category request below.
                                                        Pair<String, String> sort = ToolbarFilterFragment.getActiveSort(
                                                                ProductDetailActivity.this);

                                                        ServerHelper
                                                                .getInstance()
                                                                .getProductsByCategoryId(mProduct.getCategoryId()
                                                                        , 1, sort.first, sort.second, new ServerHelper.ServiceCallback<Pagination<Product[]>>() {
                                                                    @Override
                                                                    public void onResponse(Pagination<Product[]> similarProducts
                                                                            , Exception error) {
                                                                        try {
                                                                            mSimilarProducts = null;

                                                                            if (error == null && similarProducts != null) {
                                                                                mSimilarProducts = similarProducts.getData();
                                                                            }

                                                                            // Runs only after all three answers have arrived, so
                                                                            // the strips never render before the detail.
                                                                            setup();

                                                                            mRefreshLayout.setRefreshing(false);

                                                                        } catch (Exception e) {
                                                                            // Exceptions thrown from setup also land here, so a
                                                                            // rendering failure shows as a load error.
                                                                            mRefreshLayout.setError(e);
                                                                        }
                                                                    }
                                                                });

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

    /**
     * setupDetail runs first because it assigns mViewPagerIndicator. The add-to-cart fragment is
     * optional in the layout and is handed the loaded product only if it is present.
     */
    private void setup() {
        setupDetail();

        setupSameBrand();

        setupSimilarProducts();

        AddToCartRoundedButtonFragment fragment = (AddToCartRoundedButtonFragment) getSupportFragmentManager()
                .findFragmentById(R.id.addToCart);

        if (fragment != null) {
            fragment.setup(mProduct);
        }
    }

    private void setupDetail() {
        CardView discountCardView = findViewById(R.id.discountCardView);
        // Same badge rule as the list rows: shown only when both sale color and text are set.
        discountCardView.setVisibility(TextUtils.isEmpty(mProduct.getSaleColor())
                || TextUtils.isEmpty(mProduct.getSaleText()) ? View.GONE : View.VISIBLE);

        discountCardView.setCardBackgroundColor(TextUtils.isEmpty(mProduct.getSaleColor())
                ? Color.TRANSPARENT : Color.parseColor(mProduct.getSaleColor()));

        ((TextView) findViewById(R.id.discountText)).setText(mProduct.getSaleText());

        mViewPagerIndicator = (ViewPagerIndicatorFragment) getSupportFragmentManager()
                .findFragmentById(R.id.viewPagerIndicatorFragment);

        // Each load builds a new non-zoomable adapter from the merged image list.
        mViewPagerIndicator.setAdapter(new ImageSlidePageAdapter(getSupportFragmentManager()
                , mProduct.getImages(), false));

        ((TextView) findViewById(R.id.name)).setText(mProduct.getName());
        ((TextView) findViewById(R.id.shortDescriptions)).setText(mProduct.getShortDescriptions());
        ((TextView) findViewById(R.id.helpText)).setText(mProduct.getHelpText());
        ((TextView) findViewById(R.id.price)).setText(UtilitiesHelper
                .getPrice(this, mProduct.getPrice(), mProduct.getOldPrice(), mProduct.getMultiplier()));
        ((TextView) findViewById(R.id.descriptions)).setText(mProduct.getDescriptions());
    }

    /**
     * Each load creates a new adapter; setAdapter replaces the old one, whose detach unregisters
     * its cart receiver. Passing false gives the fixed column width suited to a horizontal strip.
     */
    private void setupSameBrand() {
        ProductsAdapter adapter = new ProductsAdapter(this, false);

        RecyclerView recyclerView = findViewById(R.id.sameBrand);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // A reload keeps the spacing the first load added.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new SpaceHorizontalItemDecoration(this));
        }
        recyclerView.setAdapter(adapter);

        // A null array, from a failed request, leaves the strip empty.
        adapter.refresh(mSameBrand);
    }

    /**
     * Same build as setupSameBrand, for the category products with the active sort.
     */
    private void setupSimilarProducts() {
        ProductsAdapter adapter = new ProductsAdapter(this, false);

        RecyclerView recyclerView = findViewById(R.id.similarProducts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // A reload keeps the spacing the first load added.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new SpaceHorizontalItemDecoration(this));
        }
        recyclerView.setAdapter(adapter);

        adapter.refresh(mSimilarProducts);
    }

    @Override
    protected void onDestroy() {
        // Lets the two strips' adapters stop listening for cart changes.
        ((RecyclerView) findViewById(R.id.sameBrand)).setAdapter(null);
        ((RecyclerView) findViewById(R.id.similarProducts)).setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void closeDrawers() {
        // Called through DrawerMenuListener, for example by the drawer's own content.
        mDrawer.closeDrawers();
    }

    private void share() {
        if (mProduct == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The product id is formatted into FORMAT_URL_PRODUCT_SHOW, and the result is sent as
        // plain text through the system chooser.
        shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.getDefault(), ServerHelper.FORMAT_URL_PRODUCT_SHOW, mProduct.getId()));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }
}
