/*
 * Sends the entered e-mail to the server's remind call, with a wait indicator shown while the
 * request runs. Success opens a dialog that can only be closed with its button, which also closes
 * the screen. Empty-field errors, server errors and dialog errors all go to
 * UtilitiesHelper.handleException.
 */
package kz.brareno.brareno.authorization;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;
import kz.brareno.brareno.helpers.WaitHelper;

/**
 * Asks the server to send a password reminder to the given e-mail.
 */
public final class ForgotPasswordActivity extends ToolbarAppCompatActivity {

    public static void show(@NonNull Context ctx) {
        ctx.startActivity(new Intent(ctx, ForgotPasswordActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setupToolbar();
    }

    public void sendOnClick(View view) {
        try {
            EditText email = findViewById(R.id.email);
            // If the field is empty, throwFieldException gets the field's label, and anything it
            // throws lands in the outer catch before a request is sent.
            if (TextUtils.isEmpty(email.getText()))
                ExceptionHelper.throwFieldException(this, getString(R.string.email));

            // The indicator is shown just before the request, and the callback dismisses it before
            // anything else.
            WaitHelper.show(this);
            ServerHelper.getInstance().remind(email.getText().toString(), new ServerHelper.ServiceCallback<ServerHelper.BaseResponse>() {
                @Override
                public void onResponse(ServerHelper.BaseResponse response, Exception error) {
                    try {
                        // Dismissing first ensures the indicator goes away on both success and
                        // error.
                        WaitHelper.dismiss(ForgotPasswordActivity.this);
                        // Rethrowing the server error sends it to the same catch as a dialog
                        // failure. response itself is never read.
                        if (error != null) throw error;

                        // setCancelable(false) means back cannot dismiss the dialog, so the Close
                        // button, which also calls finish, is the only way out.
                        new AlertDialog.Builder(ForgotPasswordActivity.this).setMessage(R.string.remind_success).setCancelable(false).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();
                    } catch (Exception e) {
                        UtilitiesHelper.handleException(ForgotPasswordActivity.this, e);
                    }
                }
            });
        } catch (Exception e) {
            UtilitiesHelper.handleException(this, e);
        }
    }
}
