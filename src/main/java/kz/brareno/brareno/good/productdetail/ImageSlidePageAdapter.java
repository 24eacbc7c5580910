/*
 * Feeds a ViewPager one ImageFragment per image string, passing the same zoom flag to every page.
 */
package kz.brareno.brareno.good.productdetail;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public final class ImageSlidePageAdapter extends FragmentStatePagerAdapter {

    /**
     * Массив картинок.
     */
    private final String[] mDataSet;
    
    private final boolean mIsZoomable;

    ImageSlidePageAdapter(@NonNull FragmentManager fm, String[] images, boolean isZoomable) {
        super(fm);
        mDataSet = images;
        mIsZoomable = isZoomable;
    }

    @Override
    public int getCount() {
        // A null array yields zero pages, so getItem is never asked for a position.
        return mDataSet != null ? mDataSet.length : 0;
    }

    @Override
    public Fragment getItem(int position) {
        return ImageFragment.newInstance(mDataSet[position], mIsZoomable);
    }
}
