/*
 * Full-screen pager of zoomable images. show passes the image list and a start position as extras,
 * onCreate builds an ImageSlidePageAdapter with zoom enabled and jumps to that position, and
 * closeOnClick finishes the screen.
 */
package kz.brareno.brareno.good.productdetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ViewPagerIndicatorFragment;
import kz.brareno.brareno.helpers.ExceptionHelper;

public final class ZoomedImageActivity extends AppCompatActivity {

    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_POSITION = "position";

    public static void show(@NonNull Context ctx, @NonNull String[] images, int position) {
        Intent intent = new Intent(ctx, ZoomedImageActivity.class);
        intent.putExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_POSITION, position);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoomed_image);

        ViewPagerIndicatorFragment viewPager = (ViewPagerIndicatorFragment) getSupportFragmentManager()
                .findFragmentById(R.id.viewPagerIndicatorFragment);

        viewPager.setAdapter(new ImageSlidePageAdapter(getSupportFragmentManager()
                , getIntent().getStringArrayExtra(EXTRA_IMAGES), true));

        // Set after the adapter so the pager has pages to move to; a missing position opens the
        // first image.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }

    /**
     * Has the public void name(View) shape that an XML onClick attribute requires.
     */
    public void closeOnClick(View view) {
        try {
            finish();

        } catch (Exception e) {
            ExceptionHelper.displayException(this, e);
        }
    }
}
