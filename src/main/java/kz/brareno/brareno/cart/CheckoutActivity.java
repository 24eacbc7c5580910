/*
 * Collects a delivery address, contact email, note and payment method for the items in the local
 * cart and submits them as an order. On creation it wires the saved-address spinner and the map
 * icon on the address field. For a signed-in user it then fetches saved addresses and the user's
 * profile in two chained server calls, which drive a refresh layout. Picking a saved address or
 * returning from the map picker refills the address fragment; mLocation holds coordinates only
 * when they came from the map. A successful send clears the local cart, broadcasts a cart refresh
 * and closes the screen.
 */
package kz.brareno.brareno.cart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import kz.brareno.brareno.AutoCloseKeyboardToolbarActivity;
import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.RefreshLayoutFragment;
import kz.brareno.brareno.User;
import kz.brareno.brareno.account.address.Address;
import kz.brareno.brareno.account.address.AddressFragment;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

public final class CheckoutActivity extends AutoCloseKeyboardToolbarActivity implements AddressFragment.AddressFragmentListener {
    /**
     * Request code tying the map picker launched from the address field's icon to the result check
     * in onActivityResult.
     */
    private static final int REQUEST_CODE = 1;

    private EditText mEmail;
    private View mSend;
    private AddressFragment mAddressFragment;
    private RadioGroup mPaymentMethod;
    private RefreshLayoutFragment mRefreshLayout;
    private Spinner mSpinner;
    private View mSpinnerContainer;
    /**
     * Coordinates chosen on the map and sent with the order; null unless the address came from the
     * map picker, so a saved or typed address goes out with no location.
     */
    private LatLng mLocation;

    /**
     * No extras are passed; everything the screen shows is loaded in onCreate.
     */
    public static void show(@NonNull Context ctx) {
        ctx.startActivity(new Intent(ctx, CheckoutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        setupToolbar();

        mSpinnerContainer = findViewById(R.id.spinnerContainer);
        mSend = findViewById(R.id.send);

        mEmail = findViewById(R.id.email);
        mAddressFragment = (AddressFragment) getSupportFragmentManager().findFragmentById(R.id.addressFragment);
        mPaymentMethod = findViewById(R.id.paymentMethod);

        // Starts with no map coordinates. setupMapButton must run after mAddressFragment is looked
        // up, because it decorates that fragment's address view.
        setupLocation(null);
        setupSpinner();
        setupMapButton();

        mRefreshLayout = (RefreshLayoutFragment) getSupportFragmentManager().findFragmentById(R.id.refreshLayoutFragment);
        // reload wraps loadData so that a refresh failure is displayed rather than thrown; the
        // first call below is not wrapped.
        mRefreshLayout.setup(findViewById(R.id.root), new RefreshLayoutFragment.Callback() {

            @Override
            public void reload() {
                try {
                    loadData();

                } catch (Exception e) {
                    ExceptionHelper.displayException(CheckoutActivity.this, e);
                }
            }
        });

        loadData();
        // Sets the send button from the fragment's current fill state before any server data
        // arrives.
        checkButtonsState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result from the map picker is used; a cancelled picker leaves the
        // location and the address text as they were.
        if (REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            try {
                // Stores the picked coordinates first, then replaces the address field's text with
                // the geocoded address line.
                setupLocation(MapActivity.extractLocation(data));
                mAddressFragment.mAddressView.setText(MapActivity.extractAddress(data));

            } catch (Exception e) {
                ExceptionHelper.displayException(this, e);
            }
        }
    }

    private void setupSpinner() {
        mSpinner = findViewById(R.id.addresses);
        // Selecting a saved address refills the form from it and drops any map coordinates, since
        // those belonged to the previous entry.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Address item = (Address) mSpinner.getSelectedItem();
                    if  (item != null) {
                        setupLocation(null);
                        mAddressFragment.setup(item);
                    }

                    checkButtonsState();

                } catch (Exception e) {
                    ExceptionHelper.displayException(CheckoutActivity.this, e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Does nothing for a signed-out user, so the spinner container keeps its layout visibility and
     * the email stays blank. For a signed-in user the address request runs first and the profile
     * request only after it; the refresh indicator is turned off only once the second succeeds,
     * and either failure is handed to the refresh layout.
     */
    private void loadData() {
        if (PreferencesHelper.isAuthorized(this)) {
            final String userToken = PreferencesHelper.getUserToken(this);
            mRefreshLayout.setRefreshing(true);

            ServerHelper.getInstance().getAddresses(userToken, new ServerHelper.ServiceCallback<Address[]>() {

                @Override
                public void onResponse(Address[] response, Exception exception) {
                    try {
                        // A failure goes to setError. A null or empty list leaves the spinner
                        // container untouched.
                        if (exception != null) throw exception;
                        if (response != null && response.length > 0) {
                            mSpinner.setAdapter(new AddressesAdapter(CheckoutActivity.this, response));
                            mSpinnerContainer.setVisibility(View.VISIBLE);
                        }

                        // The profile request starts only after the address list has been handled,
                        // and it reuses the same token.
                        ServerHelper.getInstance().getUser(userToken, new ServerHelper.ServiceCallback<User>() {
                            @Override
                            public void onResponse(User response, Exception exception) {
                                try {
                                    if (exception != null) throw exception;
                                    if (response != null) {
                                        mEmail.setText(response.getEmail());
                                    }

                                    // The button is re-evaluated here because the address fragment
                                    // may have been filled while the requests were running.
                                    checkButtonsState();
                                    mRefreshLayout.setRefreshing(false);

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
    }

    /**
     * Only the address decides the button; the email, payment method and cart contents are checked
     * at send time instead.
     */
    private void checkButtonsState() {
        mSend.setEnabled(mAddressFragment.isFilled());
    }

    /**
     * Validates in order: address filled, cart not empty, payment method chosen. The first failure
     * throws an exception carrying a localized message, which goes to
     * UtilitiesHelper.handleException, and no request is made.
     */
    public void send(View view) {
        try {
            if (!mAddressFragment.isFilled()) {
                throw new Exception(getString(R.string.your_address));
            }

            // The selected saved address is used if there is one, otherwise a new Address; either
            // way it then takes the form's current values.
            Address address = (Address) mSpinner.getSelectedItem();
            if (address == null) {
                address = new Address();
            }

            mAddressFragment.fillAddress(address);

            final String userToken = PreferencesHelper.getUserToken(this);
            // Cart items are read from the local database at send time, not held by this screen.
            Cart[] cart = DatabaseHelper.getInstance(this).getCartProducts();

            if (cart == null || cart.length == 0) {
                throw new Exception(getString(R.string.cart_empty));
            }

            EditText note = findViewById(R.id.note);
            int paymentType;

            // Maps the checked radio button to the numeric payment code sent to the server: cash
            // is 0 and bank card is 1. With neither checked, the send stops here.
            if (mPaymentMethod.getCheckedRadioButtonId() == R.id.cash) {
                paymentType = 0;

            } else if (mPaymentMethod.getCheckedRadioButtonId() == R.id.bankCard) {
                paymentType = 1;

            } else {
                throw new Exception(getString(R.string.enter_payment_method));
            }

            // The wait dialog is dismissed first thing in the callback, so it closes on both
            // success and failure.
            WaitHelper.show(this);

            ServerHelper.getInstance().cartSend(userToken, address, cart, mEmail.getText().toString(),
                    note.getText().toString(), mLocation, paymentType, new ServerHelper.ServiceCallback<String>() {

                @Override
                public void onResponse(String response, Exception exception) {
                    try {
                        WaitHelper.dismiss(CheckoutActivity.this);
                        if (exception != null) {
                            throw exception;
                        }

                        // The local cart is cleared only after the server has accepted the order;
                        // the broadcast then tells other screens to refresh their cart views.
                        DatabaseHelper.getInstance(CheckoutActivity.this).clearCart();
                        LocalBroadcastManager.getInstance(CheckoutActivity.this).sendBroadcast(new Intent(Constants.ACTION_CART_REFRESH));

                        // A non-empty server reply is shown in a non-cancelable dialog whose close
                        // button finishes the activity. An empty reply finishes at once.
                        if (!TextUtils.isEmpty(response)) {
                            new AlertDialog.Builder(CheckoutActivity.this).setTitle(R.string.checkout)
                                    .setMessage(response)
                                    .setCancelable(false)
                                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            dialog.cancel();
                                        }
                                    }).create().show();

                        } else {
                            finish();
                        }

                    } catch (Exception e) {
                        ExceptionHelper.displayException(CheckoutActivity.this, e);
                    }
                }
            });

        } catch (Exception e) {
            // Errors raised before the request goes out are handled here, while errors from the
            // response go to ExceptionHelper.
            UtilitiesHelper.handleException(this, e);
        }
    }

    /**
     * Called by the address fragment when its fields change, which keeps the send button in step
     * with isFilled.
     */
    @Override
    public void onChanged() {
        checkButtonsState();
    }

    /**
     * The only place that sets the map coordinates; null means no coordinates go with the order.
     */
    private void setupLocation(LatLng location) {
        mLocation = location;
    }

    private void setupMapButton() {
        // Puts the map icon in the right-hand compound drawable slot, which the touch listener
        // reads back as index 2 to size the tap zone.
        mAddressFragment.mAddressView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_map, 0);
        mAddressFragment.mAddressView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.drawable_padding));

        mAddressFragment.mAddressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                try {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // An ACTION_UP whose X in the field lies at or past its width minus the
                        // map icon's width opens the picker, seeded with the current location,
                        // and consumes the event. Other touches return false and fall through to
                        // normal editing.
                        if (event.getX() >= mAddressFragment.mAddressView.getWidth() - mAddressFragment.mAddressView.getCompoundDrawables()[2].getBounds().width()) {
                            MapActivity.showForResult(CheckoutActivity.this, mLocation, REQUEST_CODE);
                            return true;
                        }
                    }

                } catch (Exception e) {
                    ExceptionHelper.displayException(CheckoutActivity.this, e);
                }

                return false;
            }
        });
    }

    /**
     * Shows each saved address as a single line from Address.toString with a space separator,
     * using separate layouts for the closed spinner and its dropdown.
     */
    private final class AddressesAdapter extends ArrayAdapter<Address> {

        AddressesAdapter(Context context, Address[] items) {
            super(context, R.layout.spinner_item, items);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Inflates only when there is no view to recycle; bind rewrites the text every time.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_address_list_item, parent, false);
            }

            bind(convertView, position);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_item, parent, false);
            }

            bind(convertView, position);
            return convertView;
        }

        private void bind(@NonNull View view, int position) {
            Address item = getItem(position);
            // A null item leaves the recycled view's previous text in place.
            if (item != null) {
                TextView textView = view.findViewById(android.R.id.text1);
                textView.setText(item.toString(CheckoutActivity.this, " "));
            }
        }
    }
}
