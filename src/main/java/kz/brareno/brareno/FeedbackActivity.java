/*
 * Feedback form that sends an email address and a message to the server. Both fields report edits
 * to the activity itself as TextWatcher, and each edit re-evaluates the send button, so it is
 * enabled only while both fields are non-empty. Sending shows a wait indicator; the server
 * callback dismisses it, then either shows a non-cancelable success dialog that closes the screen
 * or passes the error to UtilitiesHelper.handleException.
 */
package kz.brareno.brareno;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

public final class FeedbackActivity extends ToolbarAppCompatActivity implements TextWatcher {
    private EditText mEmail;
    private EditText mMessage;
    private View mSend;

    /**
     * Static entry point so callers need only a Context to open the form.
     */
    public static void show(@NonNull final Context ctx) {
        ctx.startActivity(new Intent(ctx, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupToolbar();

        mEmail = findViewById(R.id.email);
        mEmail.addTextChangedListener(this);
        mMessage = findViewById(R.id.message);
        mMessage.addTextChangedListener(this);
        mSend = findViewById(R.id.send);

        // Sets the initial button state, since no text change has fired yet.
        checkButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        checkButtonState();
    }

    /**
     * Enabled only when both fields hold at least one character; whitespace counts as text.
     */
    private void checkButtonState() {
        mSend.setEnabled(!TextUtils.isEmpty(mEmail.getText()) && !TextUtils.isEmpty(mMessage.getText()));
    }

    public void sendOnClick(View view) {
        try {
            WaitHelper.show(this);
            ServerHelper.getInstance().feedback(mEmail.getText().toString(), mMessage.getText().toString(), new ServerHelper.ServiceCallback<ServerHelper.BaseResponse>() {
                @Override
                public void onResponse(ServerHelper.BaseResponse response, Exception error) {
                    try {
                        // Dismissed first so the indicator closes on both success and failure.
                        WaitHelper.dismiss(FeedbackActivity.this);
                        if (error == null) {
                            // Not cancelable, so the user must press close, which also finishes
                            // the activity.
                            new AlertDialog.Builder(FeedbackActivity.this).setMessage(R.string.send_message_success).setCancelable(false).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).create().show();
                        } else {
                            // Rethrows the server error so it reaches the same handler as local
                            // failures.
                            throw error;
                        }
                    } catch (Exception e) {
                        UtilitiesHelper.handleException(FeedbackActivity.this, e);
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures raised while starting the request, before any callback runs.
            UtilitiesHelper.handleException(this, e);
        }
    }
}
