package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.brareno.brareno.good.Product;
import kz.brareno.brareno.good.productdetail.ProductDetailActivity;
import kz.brareno.brareno.good.productdetail.ZoomedImageActivity;
import kz.brareno.brareno.helpers.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void detailFillsAddsToCartAndOpensZoomedImages() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        ProductDetailActivity.show(host, 1, "Golden Apples");
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView sameBrand = activity.findViewById(R.id.sameBrand);
        RecyclerView similar = activity.findViewById(R.id.similarProducts);
        waitFor(() -> sameBrand.getAdapter() != null && similar.getAdapter() != null);
        View page = activity.getWindow().getDecorView();
        assertEquals("Golden Apples", text(page, R.id.name));
        assertEquals("~640.00 tg 800.00 tg", text(page, R.id.price));
        assertEquals("Sweet and crisp. A placeholder product of the demo catalogue.", text(page, R.id.descriptions));
        assertEquals(4, sameBrand.getAdapter().getItemCount());
        assertEquals(6, similar.getAdapter().getItemCount());

        // the fragment's root takes the tag's id addToCart; its first child is the add label
        ViewGroup addToCart = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.addToCart).getView();
        addToCart.getChildAt(0).performClick();
        addToCart.findViewById(R.id.increase).performClick();
        Product product = new com.google.gson.Gson().fromJson("{id:1}", Product.class);
        assertEquals(2, DatabaseHelper.getInstance(activity).getCartProductCount(product));
        assertEquals(View.VISIBLE, addToCart.findViewById(R.id.buttons).getVisibility());

        View pager = activity.getSupportFragmentManager().findFragmentById(R.id.viewPagerIndicatorFragment).getView();
        waitFor(() -> pager.findViewById(R.id.image) != null);
        pager.findViewById(R.id.image).performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{"images/red.png", "images/red.png", "images/green.png"}, zoom.getStringArrayExtra("images"));
        ZoomedImageActivity zoomed = Robolectric.buildActivity(ZoomedImageActivity.class, zoom).setup().get();
        zoomed.findViewById(R.id.close).performClick();
        assertTrue(zoomed.isFinishing());
    }
}
