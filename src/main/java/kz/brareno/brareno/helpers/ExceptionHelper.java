/*
 * Reports exceptions: displayException shows the message in a closable dialog, and every entry
 * point logs the full stack trace to logcat. throwFieldException builds and throws an exception
 * whose message names a field that has to be filled in.
 */
package kz.brareno.brareno.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import kz.brareno.brareno.R;

@SuppressWarnings("WeakerAccess")
public final class ExceptionHelper {

    public static void displayException(@NonNull Context ctx, @NonNull final Exception exp) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setMessage(exp.getMessage())
                    .setCancelable(true)
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs in finally, so the exception is logged even when building or showing the dialog
            // fails.
            log(ctx, exp);
        }
    }

    /**
     * Only logs; no toast is shown.
     */
    public static void toastException(@NonNull Context ctx, @NonNull Exception exp) {
        log(ctx, exp);
    }

    public static void log(@NonNull Context ctx, @NonNull Exception exp) {
        try {
            String message = Log.getStackTraceString(exp);
            Log.e("123",message);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void throwFieldException(@NonNull Context ctx, @NonNull String fieldName) throws Exception {
        throw new Exception(String.format(ctx.getString(R.string.format_enter_field), fieldName));
    }

}
