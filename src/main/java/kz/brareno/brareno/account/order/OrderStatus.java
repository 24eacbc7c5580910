/*
 * Maps the integer order status codes 0 and 1 to two states, and each state to a localized display
 * string.
 */
package kz.brareno.brareno.account.order;

import android.content.Context;
import android.support.annotation.NonNull;

import kz.brareno.brareno.R;

public enum OrderStatus {
    @SuppressWarnings("unused")
    IN_PROCESSING (0),
    @SuppressWarnings("unused")
    FINISHED (1);

    private int mValue;

    OrderStatus(final int value) {
        mValue = value;
    }

    public int toInt() {
        return mValue;
    }

    @NonNull
    public String toString(@NonNull final Context ctx) {
        // Any code other than 0 gives the finished text.
        switch (mValue) {
            case 0:
                return ctx.getString(R.string.in_processing);
            default:
                return ctx.getString(R.string.finished);
        }
    }

    @NonNull
    public static OrderStatus fromInt(final int value) {
        // Unknown codes fall back to IN_PROCESSING; for example, 2 and -1 both give IN_PROCESSING,
        // so parsing a code never fails.
        switch (value) {
            case 1:
                return FINISHED;
            default:
                return IN_PROCESSING;
        }
    }
}
