/*
 * Loads the signed-in user's profile and saved addresses from the server, lets the user edit and
 * save the profile, change the password, and add, edit or delete addresses. loadData first fetches
 * the user and fills the fields, then, inside that callback, fetches the addresses, so the refresh
 * indicator stops only after both succeed. A failure at either step is shown through the refresh
 * layout. New and edited addresses come back from AddressesActivity through onActivityResult, told
 * apart by request code. Deletes go to the server first and change the local list only on success.
 * The change-password button is recalculated after every edit in the three password fields.
 */
package kz.brareno.brareno.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.RefreshLayoutFragment;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.User;
import kz.brareno.brareno.account.address.Address;
import kz.brareno.brareno.account.address.AddressesActivity;
import kz.brareno.brareno.decorations.BottomItemDecoration;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

/**
 * Activity for account detail.
 * */
public final class AccountDetailActivity extends ToolbarAppCompatActivity implements TextWatcher {

    /**
     * Starts this screen from any Context.
     */
    public static void show(@NonNull Context ctx) {
        ctx.startActivity(new Intent(ctx, AccountDetailActivity.class));
    }

    /**
     * The request code tells onActivityResult whether a returned address should be appended or
     * should replace an existing one.
     */
    private static final int REQUEST_CODE_ADD_ADDRESS = 1;
    private static final int REQUEST_CODE_EDIT_ADDRESS = 2;
    /**
     * Created with the activity, so it holds the address list before any view or data exists.
     */
    private final AddressAdapter mAddressAdapter = new AddressAdapter();

    private RefreshLayoutFragment mRefreshLayout;

    /**
     * Stays null until the first successful load, and onSaveAccountDetailClick does nothing while
     * it is null.
     */
    private User mUser;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPhone;

    private View mChangePassword;
    private EditText mCurrentPassword;
    private EditText mNewPassword;
    private EditText mConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_detail);

        setupToolbar();

        mUser = null;
        mFirstName = findViewById(R.id.firstName);
        mLastName = findViewById(R.id.lastName);
        mEmail = findViewById(R.id.email);
        mPhone = findViewById(R.id.contactNumber);

        mChangePassword = findViewById(R.id.changePassword);
        mCurrentPassword = findViewById(R.id.currentPassword);
        // The activity itself watches all three password fields, so any edit in them reaches
        // afterTextChanged.
        mCurrentPassword.addTextChangedListener(this);
        mNewPassword = findViewById(R.id.newPassword);
        mNewPassword.addTextChangedListener(this);
        mConfirmPassword = findViewById(R.id.confirmPassword);
        mConfirmPassword.addTextChangedListener(this);

        setupRecyclerView();

        // The refresh fragment is declared in the layout, and its reload callback reruns the whole
        // profile and address load.
        mRefreshLayout = (RefreshLayoutFragment) getSupportFragmentManager().findFragmentById(R.id.refreshLayoutFragment);
        mRefreshLayout.setup(findViewById(R.id.root), new RefreshLayoutFragment.Callback() {
            @Override
            public void reload() {
                try {
                    loadData();
                } catch (Exception e) {
                    ExceptionHelper.displayException(AccountDetailActivity.this, e);
                }
            }
        });

        // The initial load, then a first button check so the change-password button starts
        // disabled while the fields are empty.
        loadData();
        checkButtonsState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled screen, leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            try {
                final Address address = AddressesActivity.extractResult(data);
                // A null address is ignored, as is any request code other than the two handled in
                // the switch.
                if (address != null) {
                    switch (requestCode) {
                        case REQUEST_CODE_ADD_ADDRESS: mAddressAdapter.add(address); break;
                        case REQUEST_CODE_EDIT_ADDRESS: mAddressAdapter.edit(address); break;
                    }
                }
            } catch (Exception e) {
                ExceptionHelper.displayException(AccountDetailActivity.this, e);
            }
        }
    }

    public void addAddressOnClick(View view) {
        try {
            AddressesActivity.show(AccountDetailActivity.this, REQUEST_CODE_ADD_ADDRESS);
        } catch (Exception e) {
            ExceptionHelper.displayException(AccountDetailActivity.this, e);
        }
    }

    private void setupRecyclerView() {
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new BottomItemDecoration(this));
        recyclerView.setAdapter(mAddressAdapter);
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after any change in the three password fields and recalculates whether the
        // change-password button is enabled.
        checkButtonsState();
    }

    private void loadData() {
        // The token is read once and reused for both the user request and the chained address
        // request.
        final String userToken = PreferencesHelper.getUserToken(this);
        mRefreshLayout.setRefreshing(true);
        ServerHelper.getInstance().getUser(userToken, new ServerHelper.ServiceCallback<User>() {
            @Override
            public void onResponse(User user, Exception error) {
                try {
                    // Errors and a null user are both rethrown so they reach the single catch,
                    // which reports them on the refresh layout.
                    if (error != null) throw error;
                    if (user == null) throw new Exception(getString(R.string.cant_load_user_data));

                    // The profile fields are filled before addresses are requested, so if the
                    // address request fails the profile still shows while the refresh layout
                    // reports the error.
                    setup(user);

                    ServerHelper.getInstance().getAddresses(userToken, new ServerHelper.ServiceCallback<Address[]>() {
                        @Override
                        public void onResponse(Address[] addresses, Exception error) {
                            try {
                                if (error != null) throw error;
                                mAddressAdapter.refresh(addresses);
                                // Refreshing stops only here, after addresses succeed; a null
                                // array from the server gives an empty list through refresh.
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

    /**
     * Keeps the server's user object and copies its values into the fields; it is used after
     * loading and after saving, so the fields show what the server returned.
     */
    private void setup(@NonNull User user) {
        mUser = user;
        mFirstName.setText(mUser.getFirstName());
        mLastName.setText(mUser.getLastName());
        mEmail.setText(mUser.getEmail());
        mPhone.setText(mUser.getPhone());
    }

    public void onSaveAccountDetailClick(View view) {
        try {
            if (mUser != null) {
                // The edited field text is written into the held user object before the request is
                // sent.
                mUser.setFirstName(mFirstName.getText().toString());
                mUser.setLastName(mLastName.getText().toString());
                mUser.setEmail(mEmail.getText().toString());
                mUser.setPhone(mPhone.getText().toString());

                WaitHelper.show(AccountDetailActivity.this);
                ServerHelper.getInstance().setUser(PreferencesHelper.getUserToken(AccountDetailActivity.this), mUser, new ServerHelper.ServiceCallback<User>() {
                    @Override
                    public void onResponse(User user, Exception error) {
                        try {
                            // The wait dialog is closed first so it goes away on both success and
                            // failure.
                            WaitHelper.dismiss(AccountDetailActivity.this);
                            if (error != null) throw error;
                            if (user == null) throw new Exception(getString(R.string.cant_save_data));

                            // Refills the fields from the user the server returned after saving.
                            setup(user);
                            UtilitiesHelper.showToast(AccountDetailActivity.this, getString(R.string.account_details_saved));
                        } catch (Exception ex) {
                            UtilitiesHelper.handleException(AccountDetailActivity.this, ex);
                        }
                    }
                });
            }
        } catch (Exception e) {
            UtilitiesHelper.handleException(AccountDetailActivity.this, e);
        }
    }

    public void onChangePasswordClick(View view) {
        try {
            // Each empty field is reported through ExceptionHelper.throwFieldException with the
            // label of that field.
            if (TextUtils.isEmpty(mCurrentPassword.getText())) ExceptionHelper.throwFieldException(this, getString(R.string.current_password));
            if (TextUtils.isEmpty(mNewPassword.getText())) ExceptionHelper.throwFieldException(this, getString(R.string.new_password));
            if (TextUtils.isEmpty(mConfirmPassword.getText())) ExceptionHelper.throwFieldException(this, getString(R.string.confirm_password));

            // Length is checked before the match test, so a too-short new password is reported as
            // a length problem even if the confirmation also differs.
            if (mNewPassword.length() < Constants.PASSWORD_MIN_LENGTH) throw new Exception(getString(R.string.bad_password_length));
            // An exact, case-sensitive string comparison of the new and confirmation passwords.
            if (!mNewPassword.getText().toString().equals(mConfirmPassword.getText().toString())) throw new Exception(getString(R.string.bad_confirm_password));

            WaitHelper.show(AccountDetailActivity.this);
            // All three values are sent, including the confirmation already checked above.
            ServerHelper.getInstance().changePassword(
                    PreferencesHelper.getUserToken(AccountDetailActivity.this),
                    mCurrentPassword.getText().toString(),
                    mNewPassword.getText().toString(),
                    mConfirmPassword.getText().toString(),
                    new ServerHelper.ServiceCallback<ServerHelper.BaseResponse>() {
                        @Override
                        public void onResponse(ServerHelper.BaseResponse response, Exception error) {
                            try {
                                WaitHelper.dismiss(AccountDetailActivity.this);
                                if (error != null) throw error;

                                UtilitiesHelper.showToast(AccountDetailActivity.this, getString(R.string.password_success_changed));
                            } catch (Exception e) {
                                // Server-side failures are shown through displayException, while
                                // local validation failures reach the outer catch and
                                // handleException.
                                ExceptionHelper.displayException(AccountDetailActivity.this, e);
                            }
                        }
                    });
        } catch (Exception e) {
            UtilitiesHelper.handleException(AccountDetailActivity.this, e);
        }
    }

    private void checkButtonsState() {
        // Enabled only when all three fields are non-empty; length and match are checked only when
        // the button is clicked.
        mChangePassword.setEnabled(
                !TextUtils.isEmpty(mCurrentPassword.getText())
                        && !TextUtils.isEmpty(mNewPassword.getText())
                        && !TextUtils.isEmpty(mConfirmPassword.getText()));
    }

    /**
     * An inner class, so it can use the activity as context and call its request codes and helpers
     * directly.
     */
    private final class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

        private final List<Address> mDataSet = new ArrayList<>();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.addresses_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final Address item = mDataSet.get(position);

            // Shows the address as multi-line text by passing a newline as the separator.
            holder.mAddress.setText(item.toString(AccountDetailActivity.this, "\n"));
            holder.mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens AddressesActivity with this item, and the edited result returns to
                        // onActivityResult and then edit().
                        AddressesActivity.show(AccountDetailActivity.this, REQUEST_CODE_EDIT_ADDRESS, item);
                    } catch (Exception e) {
                        ExceptionHelper.displayException(AccountDetailActivity.this, e);
                    }
                }
            });

            holder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Asks for confirmation first, and the address is deleted only from the
                        // positive button.
                        new AlertDialog.Builder(AccountDetailActivity.this)
                                .setTitle(R.string.deleting_address)
                                .setMessage(R.string.delete_address_question)
                                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            delete(item);
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            UtilitiesHelper.handleException(AccountDetailActivity.this, e);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    } catch (Exception e) {
                        ExceptionHelper.displayException(AccountDetailActivity.this, e);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataSet.size();
        }

        /**
         * Replaces the whole list; a null array leaves it empty.
         */
        private void refresh(Address[] data) {
            mDataSet.clear();
            if (data != null) mDataSet.addAll(Arrays.asList(data));
            notifyDataSetChanged();
        }

        private void add(@NonNull Address address) {
            mDataSet.add(address);
            notifyDataSetChanged();
        }

        private void edit(@NonNull Address address) {
            for (int i = 0; i < mDataSet.size(); i++) {
                // Replaces every entry whose id matches the returned address; if none matches,
                // nothing changes and nothing is appended.
                if (mDataSet.get(i).getId() == address.getId()) {
                    mDataSet.set(i, address);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * The server delete runs first; the local list changes only in the success callback, so on
         * failure the row stays.
         */
        private void delete(@NonNull final Address address) {
            WaitHelper.show(AccountDetailActivity.this);
            ServerHelper.getInstance().deleteAddress(
                    PreferencesHelper.getUserToken(AccountDetailActivity.this),
                    address.getId(),
                    new ServerHelper.ServiceCallback<ServerHelper.BaseResponse>() {
                        @Override
                        public void onResponse(ServerHelper.BaseResponse baseResponse, Exception error) {
                            try {
                                WaitHelper.dismiss(AccountDetailActivity.this);
                                if (error != null) throw error;

                                // Removes the item that was bound to the clicked row, then redraws
                                // the list.
                                mDataSet.remove(address);
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                ExceptionHelper.displayException(AccountDetailActivity.this, e);
                            }
                        }
                    });
        }

        /**
         * Caches the address text and the edit and delete views of one row, found once when the
         * row is inflated.
         */
        final class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView mAddress;
            private final View mEdit;
            private final View mDelete;

            ViewHolder(View itemView) {
                super(itemView);
                mAddress = itemView.findViewById(R.id.address);
                mEdit = itemView.findViewById(R.id.edit);
                mDelete = itemView.findViewById(R.id.delete);
            }
        }
    }
}
