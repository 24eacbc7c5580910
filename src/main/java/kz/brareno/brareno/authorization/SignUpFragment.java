/*
 * Registers a new account from email, password and password confirmation, enabling the button only
 * when all three fields are non-empty. On click it checks that the fields are filled, that the
 * password meets Constants.PASSWORD_MIN_LENGTH and that both passwords match. It then shows a wait
 * indicator and calls register. On success it follows the same path as sign-in: it stores the
 * returned token, fetches the user with it and saves that user's id. Finally it tells the host
 * AuthorizationActivity that authorization succeeded. Errors at each step are shown to the user
 * through ExceptionHelper.
 */
package kz.brareno.brareno.authorization;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;
import kz.brareno.brareno.User;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

public class SignUpFragment extends Fragment implements TextWatcher {
    private EditText mEmail;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private View mSignUp;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);

        mEmail = view.findViewById(R.id.email);
        mEmail.addTextChangedListener(this);
        mPassword = view.findViewById(R.id.password);
        mPassword.addTextChangedListener(this);
        mConfirmPassword = view.findViewById(R.id.confirmPassword);
        // All three fields share this fragment as their watcher, so any edit re-evaluates the
        // button.
        mConfirmPassword.addTextChangedListener(this);

        mSignUp = view.findViewById(R.id.signUp);
        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    signUp();
                } catch (Exception ex) {
                    // Local validation failures from signUp, such as length or mismatch, are
                    // reported here before anything is sent.
                    UtilitiesHelper.handleException(getActivity(), ex);
                }
            }
        });

        // Runs once after setup so the button starts disabled with empty fields.
        checkButtonState();
        return view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkButtonState();
    }

    private void checkButtonState() {
        // Only checks that the fields are filled; length and equality are checked when the button
        // is clicked.
        mSignUp.setEnabled(
                !TextUtils.isEmpty(mEmail.getText()) &&
                        !TextUtils.isEmpty(mPassword.getText()) &&
                        !TextUtils.isEmpty(mConfirmPassword.getText()));
    }

    private void signUp() throws Exception {
        // The field label passed to throwFieldException is the localized name of the empty field.
        if (TextUtils.isEmpty(mEmail.getText()))
            ExceptionHelper.throwFieldException(getActivity(), getString(R.string.email));
        if (TextUtils.isEmpty(mPassword.getText()))
            ExceptionHelper.throwFieldException(getActivity(), getString(R.string.password));
        if (TextUtils.isEmpty(mConfirmPassword.getText()))
            ExceptionHelper.throwFieldException(getActivity(), getString(R.string.confirm_password));

        // Counts the characters in the password field. For example, with a minimum of 6, a
        // 5-character password is rejected here.
        if (mPassword.length() < Constants.PASSWORD_MIN_LENGTH)
            throw new Exception(getString(R.string.bad_password_length));

        // Exact string comparison: case and surrounding spaces must match.
        if (!mPassword.getText().toString().equals(mConfirmPassword.getText().toString()))
            throw new Exception(getString(R.string.bad_confirm_password));

        // Dismissed at the top of the register callback, on both success and error.
        WaitHelper.show(getActivity());

        // The confirmation is sent along with the password, even though they were already checked
        // to be equal.
        ServerHelper.getInstance().register(
                mEmail.getText().toString(),
                mPassword.getText().toString(),
                mConfirmPassword.getText().toString(),
                new ServerHelper.ServiceCallback<String>() {
                    @Override
                    public void onResponse(final String userToken, Exception error) {
                        try {
                            WaitHelper.dismiss(getActivity());
                            if (error != null)
                                throw error;
                            // An empty or null token without an error still counts as a failed
                            // registration.
                            if (TextUtils.isEmpty(userToken))
                                throw new Exception(getString(R.string.cant_register));
                            // Saved before the user fetch, so the token remains stored if getUser
                            // fails afterwards.
                            PreferencesHelper.setUserToken(getActivity(), userToken);
                            ServerHelper.getInstance().getUser(userToken, new ServerHelper.ServiceCallback<User>() {
                                @Override
                                public void onResponse(User user, Exception error) {
                                    try {
                                        if (error != null)
                                            throw error;
                                        if (user == null)
                                            throw new Exception(getString(R.string.cant_register));
                                        // The host must be AuthorizationActivity, or the cast
                                        // throws and the catch below displays the error.
                                        DatabaseHelper.getInstance(getActivity()).setCurrentUserId(user.getId());
                                        ((AuthorizationActivity) getActivity()).authorizationSuccess();
                                    } catch (Exception ex) {
                                        // Reports a failed user fetch or a null user with the
                                        // cant_register message.
                                        ExceptionHelper.displayException(getActivity(), ex);
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            // Reports register errors and the empty-token case after the wait
                            // indicator has already been closed.
                            ExceptionHelper.displayException(getActivity(), ex);
                        }
                    }
                }
        );
    }
}
