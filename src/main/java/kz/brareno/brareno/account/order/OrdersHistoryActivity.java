/*
 * Shows order history as two swipeable tabs, one for each OrderStatus, by attaching a pager
 * adapter to a ViewPager and linking the TabLayout to it. Tab 0 holds orders in processing and tab
 * 1 holds finished ones. Each page is an OrdersHistoryFragment created for its status, and each
 * tab title comes from that same status's localized text, so pages and titles match.
 */
package kz.brareno.brareno.account.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ToolbarAppCompatActivity;

public class OrdersHistoryActivity extends ToolbarAppCompatActivity {
    public static void show(@NonNull Context ctx) {
        ctx.startActivity(new Intent(ctx, OrdersHistoryActivity.class));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_history);

        setupToolbar();

        final ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

        final TabLayout tabLayout = findViewById(R.id.tabs);
        // The tabs are built from the adapter's getCount and getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private final class SectionsPagerAdapter extends FragmentPagerAdapter {
        private SectionsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Position 1 is the only other position getCount allows, and it falls through to
            // FINISHED.
            switch (position) {
                case 0:
                    return OrdersHistoryFragment.newInstance(OrderStatus.IN_PROCESSING);
            }
            return OrdersHistoryFragment.newInstance(OrderStatus.FINISHED);
        }

        @Override
        public int getCount() {
            // This count must stay in step with the switches in getItem and getPageTitle, which
            // treat every position other than 0 as finished.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            switch (position) {
                case 0:
                    return OrderStatus.IN_PROCESSING.toString(OrdersHistoryActivity.this);
            }
            return OrderStatus.FINISHED.toString(OrdersHistoryActivity.this);
        }
    }
}
