/*
 * Lets a user sign in with email and password, enabling the button only when both fields are
 * non-empty. On click it validates the fields, shows a wait indicator and requests a token with
 * login. The token is saved to preferences, then getUser fetches the user with that token. The
 * user's id is stored as the current user in the local database, and the host
 * AuthorizationActivity is told that authorization succeeded. Any failure along this chain is
 * shown to the user through ExceptionHelper.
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

import kz.brareno.brareno.R;
import kz.brareno.brareno.User;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

public final class SignInFragment extends Fragment implements TextWatcher {
    private EditText mEmail;
    private EditText mPassword;
    private View mSignIn;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        mEmail = view.findViewById(R.id.email);
        // The fragment itself watches both fields, so every edit to either one rechecks the button
        // state.
        mEmail.addTextChangedListener(this);
        mPassword = view.findViewById(R.id.password);
        mPassword.addTextChangedListener(this);

        mSignIn = view.findViewById(R.id.signIn);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    signIn();
                } catch (Exception ex) {
                    // Validation failures thrown synchronously by signIn land here; errors from
                    // the network callbacks are handled inside those callbacks.
                    UtilitiesHelper.handleException(getActivity(), ex);
                }
            }
        });

        view.findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ForgotPasswordActivity.show(getContext());
                } catch (Exception ex) {
                    ExceptionHelper.displayException(getContext(), ex);
                }
            }
        });

        // Sets the initial state, so the button starts disabled while both fields are empty.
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
        // The same emptiness rule is checked again in signIn before any request is made.
        mSignIn.setEnabled(!TextUtils.isEmpty(mEmail.getText()) && !TextUtils.isEmpty(mPassword.getText()));
    }

    private void signIn() throws Exception {
        // Checks the same fields as checkButtonState, passing the localized field label to
        // throwFieldException.
        if (TextUtils.isEmpty(mEmail.getText()))
            ExceptionHelper.throwFieldException(getActivity(), getString(R.string.email));
        if (TextUtils.isEmpty(mPassword.getText()))
            ExceptionHelper.throwFieldException(getActivity(), getString(R.string.password));

        // Shown before the request and dismissed first thing in the callback, so it closes on both
        // success and error.
        WaitHelper.show(getActivity());

        ServerHelper.getInstance().login(mEmail.getText().toString(), mPassword.getText().toString(), new ServerHelper.ServiceCallback<String>() {
            @Override
            public void onResponse(final String userToken, Exception error) {
                try {
                    WaitHelper.dismiss(getActivity());
                    if (error != null)
                        throw error;
                    // A response with no error but an empty or null token is still treated as a
                    // failed login.
                    if (TextUtils.isEmpty(userToken))
                        throw new Exception(getString(R.string.cant_login));
                    // The token is saved before the user is fetched, so it stays stored even if
                    // getUser then fails.
                    PreferencesHelper.setUserToken(getActivity(), userToken);
                    ServerHelper.getInstance().getUser(userToken, new ServerHelper.ServiceCallback<User>() {
                        @Override
                        public void onResponse(User user, Exception error) {
                            try {
                                if (error != null)
                                    throw error;
                                if (user == null)
                                    throw new Exception(getString(R.string.cant_login));
                                // The cast requires the host to be AuthorizationActivity; any
                                // other host throws ClassCastException, which the catch below
                                // displays.
                                DatabaseHelper.getInstance(getActivity()).setCurrentUserId(user.getId());
                                ((AuthorizationActivity) getActivity()).authorizationSuccess();
                            } catch (Exception ex) {
                                // Reports errors from the user fetch, including a null user.
                                ExceptionHelper.displayException(getActivity(), ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Reports login errors and the empty-token case; the wait indicator was
                    // already dismissed above.
                    ExceptionHelper.displayException(getActivity(), ex);
                }
            }
        });
    }
}
