/*
 * Form for editing one Address: five text fields are filled from the Address given to setup, and
 * fillAddress reads them back into an Address. Every edit in any field calls the host activity's
 * onChanged, so the host must implement AddressFragmentListener, and isFilled lets the host decide
 * whether the form is complete. Both setup and onCreateView call load, and load writes the fields
 * only once both the address and the views exist, so the two can run in either order.
 */
package kz.brareno.brareno.account.address;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import kz.brareno.brareno.R;

public final class AddressFragment extends Fragment implements TextWatcher {
    public interface AddressFragmentListener {
        void onChanged();
    }

    private EditText mFio;
    private EditText mPhone;
    private EditText mPostalCode;
    private EditText mRegion;
    public Address mAddress;
    public EditText mAddressView;

    public AddressFragment() {
        /* Required empty public constructor. */
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The address is cleared here, so setup must be called after this point or its address is
        // lost. The fields then stay empty until the next setup.
        mAddress = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_address, container, false);

        mFio = view.findViewById(R.id.fio);
        mFio.addTextChangedListener(this);

        mPhone = view.findViewById(R.id.phone);
        mPhone.addTextChangedListener(this);

        mAddressView = view.findViewById(R.id.address);
        mAddressView.addTextChangedListener(this);

        mRegion = view.findViewById(R.id.region);
        mRegion.addTextChangedListener(this);

        mPostalCode = view.findViewById(R.id.postalCode);
        mPostalCode.addTextChangedListener(this);

        // Covers the case where setup ran before the views existed.
        load();

        return view;
    }

    public void setup(@NonNull final Address address) {
        mAddress = address;
        load();
    }

    private void load() {
        // onCreateView assigns mFio first and mPostalCode last, so both being non-null means every
        // field view is present.
        if (mAddress != null && mFio != null && mPostalCode != null) {
            mFio.setText(mAddress.getFio());
            mPhone.setText(mAddress.getPhone());
            mAddressView.setText(mAddress.getAddress());
            mRegion.setText(mAddress.getRegion());
            mPostalCode.setText(mAddress.getPostalCode());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * This also fires when load sets text, so filling the form from an address notifies the host
     * too. A host that is not an AddressFragmentListener makes this cast throw.
     */
    @Override
    public void afterTextChanged(Editable s) {
        ((AddressFragmentListener) getActivity()).onChanged();
    }

    /**
     * Only name, phone and address are required; region and postal code may be left empty. Before
     * the view exists this returns false.
     */
    public boolean isFilled() {
        return mFio != null && !TextUtils.isEmpty(mFio.getText()) &&
                mPhone != null && !TextUtils.isEmpty(mPhone.getText()) &&
                mAddressView != null && !TextUtils.isEmpty(mAddressView.getText());
    }

    /**
     * Writes into the caller's object instead of returning a new one. If the view does not exist
     * yet, the address is left unchanged.
     */
    public void fillAddress(@NonNull final Address address) {
        if (mFio != null && mPostalCode != null) {
            address.setFio(mFio.getText().toString());
            address.setPhone(mPhone.getText().toString());
            address.setAddress(mAddressView.getText().toString());
            // The city id does not come from the form; the fixed value 13 is stored each time the
            // fields are copied.
            address.setCityId(13);
            address.setRegion(mRegion.getText().toString());
            address.setPostalCode(mPostalCode.getText().toString());
        }
    }
}
