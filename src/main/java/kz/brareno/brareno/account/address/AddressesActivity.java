/*
 * Screen for adding a new address or editing an existing one, started for a result by either show
 * overload. onCreate reads the optional address extra: an address means edit mode, and no address
 * means a new empty Address. Either way the address is handed to the AddressFragment declared in
 * the layout. Text edits in the fragment come back through onChanged, which enables the save menu
 * item only while isFilled holds. Saving copies the form into the address and sends an edit or add
 * request with the stored user token. On success the activity returns the server's address under
 * the same extra and finishes.
 */
package kz.brareno.brareno.account.address;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

public final class AddressesActivity extends ToolbarAppCompatActivity implements AddressFragment.AddressFragmentListener {
    /**
     * One key serves both the incoming extra and the returned result, so extractResult can read
     * either.
     */
    private static final String EXTRA_ADDRESS = "address";

    public static void show(@NonNull final Activity activity, final int requestCode) {
        activity.startActivityForResult(new Intent(activity, AddressesActivity.class), requestCode);
    }

    public static void show(@NonNull final Activity activity, final int requestCode, @NonNull final Address address) {
        final Intent intent = new Intent(activity, AddressesActivity.class);
        intent.putExtra(EXTRA_ADDRESS, address);
        activity.startActivityForResult(intent, requestCode);
    }

    @Nullable
    public static Address extractResult(final Intent intent) {
        // onCreate also calls this on the starting intent. A null intent or a missing extra gives
        // null, which selects add mode.
        return intent != null ? (Address) intent.getSerializableExtra(EXTRA_ADDRESS) : null;
    }

    private Address mAddress;
    private AddressFragment mAddressFragment;
    private boolean mIsEdit;
    private MenuItem mSave;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);
        setupToolbar();

        // The menu item is only known after onPrepareOptionsMenu, so it starts null and
        // checkButtonsState skips it until then.
        mSave = null;
        mAddress = extractResult(getIntent());
        if (mAddress == null) {
            mIsEdit = false;
            mAddress = new Address();
        } else {
            mIsEdit = true;
        }

        mAddressFragment = (AddressFragment) getSupportFragmentManager().findFragmentById(R.id.addressFragment);
        mAddressFragment.setup(mAddress);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.addresses, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        for (int i = 0, count = menu.size(); i < count; i++) {
            final MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.save:
                    mSave = item;
                    mSave.setIcon(UtilitiesHelper.setTintColor(this, mSave.getIcon(), R.color.white_to_disable));
                    break;
            }
        }

        // Sets the first enabled state, since in edit mode the fragment may already hold a
        // complete address before any edit.
        checkButtonsState();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.save:
                    save();
                    return true;
            }
        } catch (final Exception e) {
            // After the failure is reported, the call falls through to the superclass handler
            // instead of returning true.
            UtilitiesHelper.handleException(this, e);
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkButtonsState() {
        if (mSave != null) {
            mSave.setEnabled(mAddressFragment.isFilled());
        }
    }

    private void save() {
        WaitHelper.show(this);
        // The fragment writes into mAddress itself, so in edit mode the same object read from the
        // intent is updated and sent.
        mAddressFragment.fillAddress(mAddress);
        final String userToken = PreferencesHelper.getUserToken(this);
        if (mIsEdit) {
            ServerHelper.getInstance().editAddress(userToken, mAddress, mCallback);
        } else {
            ServerHelper.getInstance().addAddress(userToken, mAddress, mCallback);
        }
    }

    private ServerHelper.ServiceCallback<Address> mCallback =
            new ServerHelper.ServiceCallback<Address>() {
        @Override
        public void onResponse(final Address response, final Exception error) {
            try {
                // The wait indicator is dismissed before the error check, so it closes on failure
                // as well as on success.
                WaitHelper.dismiss(AddressesActivity.this);
                if (error != null) {
                    // The error is rethrown so that server errors and result-building errors share
                    // one display path. On failure the activity stays open, so the user can press
                    // save again.
                    throw error;
                }

                final Intent intent = new Intent();
                // The returned value is the server's response, not mAddress, and callers read it
                // back with extractResult.
                intent.putExtra(EXTRA_ADDRESS, response);
                setResult(Activity.RESULT_OK, intent);
                finish();

            } catch (final Exception e) {
                ExceptionHelper.displayException(AddressesActivity.this, e);
            }
        }
    };

    @Override
    public void onChanged() {
        checkButtonsState();
    }
}
