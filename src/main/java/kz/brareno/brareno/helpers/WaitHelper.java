/*
 * Shows one shared, blocking progress dialog at a time. show always dismisses any earlier dialog
 * before creating a new one. dismiss clears the shared reference even when closing fails.
 */
package kz.brareno.brareno.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import kz.brareno.brareno.R;

@SuppressWarnings("WeakerAccess")
public final class WaitHelper {

    private static ProgressDialog mDialog = null;

    public static void show(@NonNull Context ctx) {
        show(ctx, false);
    }

    public static void show(@NonNull Context ctx, boolean isCancelable) {
        dismiss(ctx);

        mDialog = new ProgressDialog(ctx);
        mDialog.setMessage(ctx.getString(R.string.please_wait_processing_data));
        mDialog.setCanceledOnTouchOutside(false);
        // Back and outside touches cannot close it; with isCancelable, the Cancel button is the
        // only way for the user to close it.
        mDialog.setCancelable(false);
        if (isCancelable) {
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
        mDialog.show();
    }

    public static void dismiss(@NonNull Context ctx) {
        try {
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
        } catch (Exception exp) {
            // A failed dismiss is only logged, and the reference is still cleared so the next show
            // starts clean.
            ExceptionHelper.log(ctx, exp);
            mDialog = null;
        }
    }

}
