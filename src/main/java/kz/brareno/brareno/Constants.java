/*
 * Shared keys, broadcast action names, a date-time pattern and limits used across the app; the
 * actions are plain strings matched by IntentFilter.
 */
package kz.brareno.brareno;

import java.util.concurrent.TimeUnit;

public final class Constants {
    public static final String ACTION_CART_REFRESH = "cartRefreshAction";
    public static final String ACTION_CONTACTS_REFRESH = "contactsRefreshAction";
    public static final String ACTION_SORT_CHANGED = "sortChangedAction";
    public static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
    public static final String KEY_DELIVERY_TEXT = "deliveryText";
    public static final int ID_CALL = 1;
    public static final int ID_EMAIL = 2;
    public static final int PASSWORD_MIN_LENGTH = 6;
    /**
     * Forty seconds, i.e. 40000 ms.
     */
    public static final long REQUEST_REPEAT_DELAY_IN_MILLIS = TimeUnit.SECONDS.toMillis(40);
}
