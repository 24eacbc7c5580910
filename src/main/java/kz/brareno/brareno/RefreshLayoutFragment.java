/*
 * Switches a host screen between three views: its content, a progress spinner, or an error message
 * with a repeat button. The host passes its content view and a reload callback through setup, then
 * reports progress and failure with setRefreshing and setError. Every change goes through
 * updateState, which does nothing until both setup and onCreateView have run, so either may come
 * first and the last state set still applies.
 */
package kz.brareno.brareno;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import kz.brareno.brareno.helpers.ExceptionHelper;

public final class RefreshLayoutFragment extends Fragment {

    // Public interfaces
    public interface Callback {
        /**
         * Called from the repeat button in the error view; exceptions it throws are shown through
         * ExceptionHelper instead of propagating.
         */
        void reload();
    }

    // Private fields
    private View mRoot = null;
    /**
     * setRefreshing clears the exception and setError clears this flag, so the two setters never
     * leave both the spinner and the error visible.
     */
    private boolean mIsRefreshing = false;
    private Exception mException = null;
    private ProgressBar mRefreshingView = null;
    private View mErrorView = null;
    private Callback mCallback = null;
    private TextView mMessage = null;

    // Override ********************************************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_refresh_layout, container, false);
        mRefreshingView = view.findViewById(R.id.refreshing);
        mErrorView = view.findViewById(R.id.error);
        mMessage = view.findViewById(R.id.message);
        view.findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a callback yet, a tap on repeat does nothing.
                try {
                    if (mCallback != null) {
                        mCallback.reload();
                    }
                } catch (Exception ex) {
                    ExceptionHelper.displayException(getActivity(), ex);
                }
            }
        });
        // Applies any state set before the view existed.
        updateState();
        return view;
    }

    // Public methods **************************************************************************************************
    public void setup(@NonNull View root, @NonNull Callback callback) {
        // A new setup resets to the content state, discarding a pending error or spinner.
        mRoot = root;
        mCallback = callback;
        mIsRefreshing = false;
        mException = null;
        updateState();
    }

    public boolean isRefreshing() {
        return mIsRefreshing;
    }

    public void setRefreshing(boolean value) {
        mIsRefreshing = value;
        mException = null;
        updateState();
    }

    public void setError(@NonNull Exception exp) {
        mIsRefreshing = false;
        mException = exp;
        updateState();
    }

    // Private methods *************************************************************************************************
    private void updateState() {
        if (mRoot == null || mRefreshingView == null || mErrorView == null || mMessage == null) {
            return;
        }

        // Everything is hidden first, then one view is shown: setRefreshing(true) shows only the
        // spinner, setError(e) only the error with e's message, and setRefreshing(false) only the
        // root.
        mRoot.setVisibility(View.GONE);
        mRefreshingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.GONE);

        if (mIsRefreshing) {
            mRefreshingView.setVisibility(View.VISIBLE);
        }

        if (mException != null) {
            mMessage.setText(mException.getMessage());
            mErrorView.setVisibility(View.VISIBLE);
        }

        if (!mIsRefreshing && mException == null) {
            mRoot.setVisibility(View.VISIBLE);
        }
    }
}
