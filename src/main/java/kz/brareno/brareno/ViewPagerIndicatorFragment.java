/*
 * Pairs a ViewPager with a row of radio-button dots, one per page, whose checked dot follows the
 * selected page. The adapter may arrive before or after the views exist, so both setAdapter and
 * onCreateView call update. update does nothing until the adapter, pager and group are all set, so
 * whichever call comes last does the wiring. Each dot's view id equals its page position, which
 * lets the page-change listener check a dot directly by position.
 */
package kz.brareno.brareno;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class ViewPagerIndicatorFragment extends Fragment {

    private ViewPager mViewPager;
    private RadioGroup mRadioGroup;
    private FragmentStatePagerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting with no view references makes a setAdapter call before onCreateView skip
        // update, and the adapter is then applied once the views exist.
        mViewPager = null;
        mRadioGroup = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_view_pager_indicator, container, false);

        mViewPager = layout.findViewById(R.id.viewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The position is used as a view id, which works because update gives dot i the id
                // i.
                mRadioGroup.check(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mRadioGroup = layout.findViewById(R.id.radioGroup);
        // Applies an adapter that was set before the views were created; if none is set yet,
        // nothing happens.
        update();

        return layout;
    }

    public void setAdapter(FragmentStatePagerAdapter adapter) {
        mAdapter = adapter;
        update();
    }

    public void setCurrentItem(int position) {
        if (mViewPager != null) {
            // Does nothing before the views exist, without an adapter, or for a position at or
            // past the page count.
            if ((mAdapter != null)&&(position < mAdapter.getCount())) {
                mViewPager.setCurrentItem(position);
            }
        }
    }

    public int getCurrentItem() {
        // Returns 0 while no pager view exists yet.
        return (mViewPager != null) ? mViewPager.getCurrentItem() : 0;
    }

    private void update() {
        if ((mAdapter != null)&&(mViewPager != null)&&(mRadioGroup != null)) {
            // The same pixel size is used for each dot's width and height in addView below.
            final int size = getResources().getDimensionPixelSize(R.dimen.page_indicator_size);
            // The dots of an earlier adapter go first, so each page has one.
            mRadioGroup.removeAllViews();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                final RadioButton radioButton = new RadioButton(getActivity());
                // The id is the page index, so the third page's dot gets id 2.
                radioButton.setId(i);
                // Disabled dots ignore taps, so they only show the pager's position and never
                // change it.
                radioButton.setEnabled(false);
                radioButton.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                radioButton.setButtonDrawable(R.drawable.s_page_indicator);
                mRadioGroup.addView(radioButton, size, size);
            }
            mViewPager.setAdapter(mAdapter);
            // Each update returns to the first page and checks its dot directly rather than
            // waiting for onPageSelected.
            mViewPager.setCurrentItem(0);
            mRadioGroup.check(mViewPager.getCurrentItem());
        }
    }
}
