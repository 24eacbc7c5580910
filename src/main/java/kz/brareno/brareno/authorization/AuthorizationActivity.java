/*
 * Hosts the sign-in and sign-up fragments in a two-tab pager. show stores a ResultReceiver in the
 * Intent. The fragments call authorizationSuccess when they finish, which refreshes the user,
 * tells the receiver and closes the screen.
 */
package kz.brareno.brareno.authorization;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.helpers.UtilitiesHelper;

/**
 * Sign in and sign up as two tabs. Once either succeeds, the receiver passed to show is told and
 * the screen closes.
 */
public final class AuthorizationActivity extends ToolbarAppCompatActivity {
    /**
     * Intent key for the ResultReceiver; it can travel in an Intent because it is Parcelable.
     */
    private static final String EXTRA_RECEIVER = "receiver";

    /**
     * receiver may be null; authorizationSuccess checks for that before sending.
     */
    public static void show(@NonNull Context ctx, ResultReceiver receiver) {
        Intent intent = new Intent(ctx, AuthorizationActivity.class);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
        setupToolbar();

        final ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Page 0 is sign in, and every other position is sign up. getCount keeps the
                // positions at 0 and 1.
                return position == 0 ? SignInFragment.newInstance() : SignUpFragment.newInstance();
            }

            @Override
            public int getCount() {
                // This count must match the two branches in getItem and getPageTitle.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // setupWithViewPager below takes the tab labels from these titles.
                return getString(position == 0 ? R.string.sign_in : R.string.sign_up);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    /**
     * Called by SignInFragment and SignUpFragment once the token is stored and the user id set.
     */
    public void authorizationSuccess() {
        // The user is refreshed before the caller is told, so the caller sees the new state.
        UtilitiesHelper.afterReloadUser(this);
        ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RECEIVER);
        if (receiver != null) {
            // Only RESULT_OK is ever sent, with no data bundle.
            receiver.send(RESULT_OK, null);
        }
        finish();
    }
}
