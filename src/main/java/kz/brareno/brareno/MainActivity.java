/*
 * Hosts the app's main screen: a toolbar with a drawer toggle, start and end drawers, a
 * collapsible filter bar and a fragment area (content_main) that starts with ExploreFragment as
 * its root. Hosted fragments call back through the implemented interfaces to set the title, stack
 * or swap fragments, close drawers and show or hide the filter bar. Each filter-bar change first
 * cancels whatever animation the two shared animator fields still hold, then runs a
 * resize-then-fade sequence to show or a fade-then-resize sequence to hide. After each back-stack
 * change, the fragment now on top is asked to restore itself. On start it also fetches the
 * delivery price and contacts, retrying each after a delay on error and broadcasting locally once
 * the result is saved.
 */
package kz.brareno.brareno;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import kz.brareno.brareno.contacts.Contacts;
import kz.brareno.brareno.explore.ExploreFragment;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

public final class MainActivity extends AppCompatActivity implements DrawerMenuListener, ActivityCommunication, ToolbarFilterFragment.ToolbarFilterListener {

    // Private constants
    private static final int ANIMATION_DURATION = 140; // millis
    // Private fields
    private DrawerLayout mDrawer;
    /**
     * Hidden means height 0 and alpha 0, shown means full height and alpha 1; only the show and
     * hide methods below change these values.
     */
    private View mToolbarFilter;
    /**
     * Holds the most recently created fade animator, or null before the first animated change, so
     * stopAnimations can cancel it mid-run.
     */
    private ObjectAnimator mFadeAnimator;
    /**
     * Holds the most recently created height animator, or null before the first animated change;
     * both show and hide reuse this field.
     */
    private ValueAnimator mResizeAnimator;
    /**
     * Time of the back press that last showed the exit toast; starting at 0 makes the first
     * root-level press always show it, since any current time minus 0 exceeds 2000.
     */
    private long mBackButtonPressTimeMillis;

    // Override ********************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // DrawerMenu hamburger icon
        DatabaseHelper.getInstance(this);
        mDrawer = findViewById(R.id.drawer_layout);
        // Connects the drawer to the toolbar's hamburger icon; the two string ids are
        // accessibility descriptions for the open and closed states.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawer.addDrawerListener(toggle);
        // Sets the icon to match the drawer's current open or closed state.
        toggle.syncState();

        // Init fields
        mToolbarFilter = findViewById(R.id.toolbarFilter);
        mFadeAnimator = null;
        mResizeAnimator = null;
        mBackButtonPressTimeMillis = 0;

        // Init layout
        hideToolbarFilter(false);

        // Init fragmentManager
        replaceFragment(ExploreFragment.newInstance());
        // Registered after the root fragment is installed; on every push or pop, the fragment now
        // in content_main gets restore() when it implements RefreshFragmentListener.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
                if (fragment != null && fragment instanceof RefreshFragmentListener) {
                    RefreshFragmentListener activeFragment = (RefreshFragmentListener) fragment;
                    activeFragment.restore();
                }
            }
        });

        // Update data
        refreshDeliveryPrice();
        // Both requests start at once without waiting for each other, and each one retries itself
        // independently on failure.
        refreshContacts();

        // Init notifications
        UtilitiesHelper.updateNotificationsSubscribe(this);
    }

    @Override
    public void onBackPressed() {
        // Open drawers come first: if either side is open, this press only closes both, with no
        // navigation and no exit check.
        if (mDrawer != null && (mDrawer.isDrawerOpen(GravityCompat.START) || mDrawer.isDrawerOpen(GravityCompat.END))) {
            closeDrawers();
        } else {
            // With fragments on the back stack, the filter bar is hidden with animation and super
            // then pops the top added fragment.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                hideToolbarFilter();
            } else {
                long currentTimeMillis = System.currentTimeMillis();
                // Exit needs a second press within 2000 ms: a press at 10000 shows the toast and
                // stores 10000; a press at 11500 (1500 later, not over 2000) reaches super and
                // leaves; a press at 13000 instead shows the toast again.
                if (currentTimeMillis - mBackButtonPressTimeMillis > 2000) {
                    UtilitiesHelper.showToast(this, getString(R.string.to_exit_info));
                    mBackButtonPressTimeMillis = currentTimeMillis;
                    return;
                }
            }

            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Search opens SearchActivity, cart opens the end-side drawer, and any other id keeps the
        // superclass result.
        switch (item.getItemId()) {
            case R.id.search:
                SearchActivity.show(this);
                break;
            case R.id.cart:
                mDrawer.openDrawer(GravityCompat.END);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // Communication ***************************************************************************************************
    @Override
    public void setTitle(String title) {
        // Set title
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the title is only applied when a bar exists.
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    @Override
    public void addFragment(@NonNull Fragment fragment) {
        // Added fragments sit on top of the current one in content_main and go on the back stack,
        // so a back press pops them.
        hideToolbarFilter();

        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_main, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void replaceFragment(@NonNull Fragment fragment) {
        hideToolbarFilter();

        // The pop is queued before the replace transaction, so added fragments are removed first;
        // the replacement is not put on the back stack, so it becomes the new root that back
        // cannot pop.
        getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE); // clear fragmentManager
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main, fragment)
                .commit();
    }

    // ToolbarFilterListener *******************************************************************************************
    @Override
    public void showToolbarFilter() {
        // Callers without an argument get the animated variant.
        showToolbarFilter(true);
    }

    @Override
    public void showToolbarFilter(boolean isAnimation) {
        // Cancelling first keeps two animators from driving the height at once when show and hide
        // calls overlap.
        stopAnimations();

        if (!isAnimation) {
            mToolbarFilter.setAlpha(1f);
            // The instant path sets WRAP_CONTENT, while the animated path ends at a fixed pixel
            // height taken from the measurement.
            mToolbarFilter.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mToolbarFilter.requestLayout();
        } else {
            // Measures the bar to get the target height from getMeasuredHeight without waiting for
            // a layout pass.
            mToolbarFilter.measure(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            final int targetValue = mToolbarFilter.getMeasuredHeight();
            // Starts from the current height, so a bar cut off mid-hide grows from where it
            // stopped, not from 0.
            mResizeAnimator = ValueAnimator.ofInt(mToolbarFilter.getHeight(), targetValue);
            mResizeAnimator.setDuration(ANIMATION_DURATION);
            mResizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the interpolated height into the layout params and
                    // requests a new layout so the change appears on screen.
                    mToolbarFilter.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    mToolbarFilter.requestLayout();
                }
            });
            // The fade-in starts only once the resize ends, so a full show takes about twice
            // ANIMATION_DURATION (280 ms).
            mResizeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // A single target value makes the animator start from the current alpha; it is
                    // stored in the field so a later stopAnimations can cancel it.
                    mFadeAnimator = ObjectAnimator.ofFloat(mToolbarFilter, "alpha", 1);
                    mFadeAnimator.setDuration(ANIMATION_DURATION);
                    mFadeAnimator.start();
                }
            });
            mResizeAnimator.start();
        }
    }

    @Override
    public void hideToolbarFilter() {
        // Callers without an argument get the animated variant.
        hideToolbarFilter(true);
    }

    @Override
    public void hideToolbarFilter(boolean isAnimation) {
        stopAnimations();

        if (!isAnimation) {
            // Instant hide used in onCreate: fully transparent with zero height.
            mToolbarFilter.setAlpha(0);
            mToolbarFilter.getLayoutParams().height = 0;
            mToolbarFilter.requestLayout();
        } else if (mToolbarFilter.getHeight() > 0) {
            // Hiding reverses the show order: fade out first, then shrink.
            mFadeAnimator = ObjectAnimator.ofFloat(mToolbarFilter, "alpha", 0);
            mFadeAnimator.setDuration(ANIMATION_DURATION);
            mFadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The start height is read when the fade ends, which is the bar's height at
                    // that moment.
                    mResizeAnimator = ValueAnimator.ofInt(mToolbarFilter.getHeight(), 0);
                    mResizeAnimator.setDuration(ANIMATION_DURATION);
                    mResizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            mToolbarFilter.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                            mToolbarFilter.requestLayout();
                        }
                    });
                    mResizeAnimator.start();
                }
            });
            mFadeAnimator.start();
        }
    }

    /**
     * Listeners are removed before cancel because cancel() still calls onAnimationEnd; without
     * that, cancelling a show's resize would start its fade-in, and cancelling a hide's fade would
     * start its shrink.
     */
    private void stopAnimations() {
        // Stop animations
        if (mResizeAnimator != null) {
            mResizeAnimator.removeAllListeners();
            mResizeAnimator.removeAllUpdateListeners();
            // The fields are not cleared, so a later call may cancel an already finished animator
            // again, which does nothing.
            mResizeAnimator.cancel();
        }

        if (mFadeAnimator != null) {
            mFadeAnimator.removeAllListeners();
            mFadeAnimator.removeAllUpdateListeners();
            mFadeAnimator.cancel();
        }
    }

    // DrawerMenuListener **********************************************************************************************
    @Override
    public void closeDrawers() {
        // Closes both the start and end drawers.
        mDrawer.closeDrawers();
    }

    // Private methods *************************************************************************************************
    private void refreshDeliveryPrice() {
        // The callback receives either a response or an error; both the server error and any
        // exception while saving end in the same log call.
        ServerHelper.getInstance().getDeliveryPrice(new ServerHelper.ServiceCallback<DeliveryPrice>() {
            @Override
            public void onResponse(DeliveryPrice response, Exception error) {
                try {
                    if (error != null) {
                        // The retry is posted before the rethrow so logging does not stop it;
                        // retries continue every REQUEST_REPEAT_DELAY_IN_MILLIS until a call
                        // succeeds.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshDeliveryPrice();
                            }
                        }, Constants.REQUEST_REPEAT_DELAY_IN_MILLIS);

                        throw error;
                    }

                    // The price is saved before ACTION_CART_REFRESH is sent, so receivers of the
                    // broadcast can read the new value.
                    DatabaseHelper.getInstance(MainActivity.this).setDeliveryPrice(response);

                    // Send local broadcast
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(Constants.ACTION_CART_REFRESH));

                } catch (Exception ex) {
                    ExceptionHelper.log(MainActivity.this, ex);
                }
            }
        });
    }

    private void refreshContacts() {
        // Same retry-then-log pattern as refreshDeliveryPrice, but the result goes to preferences
        // and the broadcast is ACTION_CONTACTS_REFRESH.
        ServerHelper.getInstance().getContacts(new ServerHelper.ServiceCallback<Contacts>() {
            @Override
            public void onResponse(Contacts response, Exception error) {
                try {
                    if (error != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshContacts();
                            }
                        }, Constants.REQUEST_REPEAT_DELAY_IN_MILLIS);

                        throw error;
                    } else if (response == null) {
                        return;
                    }

                    PreferencesHelper.setContacts(MainActivity.this, response);

                    // Send local broadcast
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(Constants.ACTION_CONTACTS_REFRESH));
                } catch (Exception ex) {
                    ExceptionHelper.log(MainActivity.this, ex);
                }
            }
        });
    }
}
