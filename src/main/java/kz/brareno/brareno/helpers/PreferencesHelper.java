/*
 * Reads and writes the app's settings in the default shared preferences: the user token, the
 * notification switch, the sort index and contacts. Contacts are stored as a JSON string through
 * Gson. Writes use apply, so they update memory at once and reach disk in the background.
 */
package kz.brareno.brareno.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;

import kz.brareno.brareno.contacts.Contacts;

public final class PreferencesHelper {

    private static final String KEY_USER_TOKEN = "userToken";
    private static final String KEY_RECEIVE_NOTIFICATIONS = "isReceiveNotifications";
    private static final String KEY_SORT_INDEX = "sortIndex";
    private static final String KEY_CONTACTS = "contacts";

    public static void setReceiveNotifications(@NonNull Context ctx, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        sharedPreferences.edit().putBoolean(KEY_RECEIVE_NOTIFICATIONS, value).apply();
    }

    public static boolean isReceiveNotifications(@NonNull Context ctx) {
        // Defaults to true, so notifications are on until turned off, including after clear.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(KEY_RECEIVE_NOTIFICATIONS, true);
    }

    public static void setUserToken(@NonNull Context ctx, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        sharedPreferences.edit().putString(KEY_USER_TOKEN, value).apply();
    }

    @Nullable
    public static String getUserToken(@NonNull Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_USER_TOKEN, null);
    }

    public static boolean isAuthorized(@NonNull Context ctx) {
        // The user counts as authorized when the stored token is neither null nor empty.
        return !TextUtils.isEmpty(getUserToken(ctx));
    }

    /**
     * Removes every key in the default preferences, including the token, sort index, contacts and
     * notification choice.
     */
    public static void clear(Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        sharedPreferences.edit().clear().apply();
    }

    public static void setSortIndex(@NonNull Context ctx, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        sharedPreferences.edit().putInt(KEY_SORT_INDEX, value).apply();
    }

    public static int getSortIndex(@NonNull Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(KEY_SORT_INDEX, 0);
    }

    public static void setContacts(@NonNull Context ctx, Contacts value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Passing null stores null, which SharedPreferences treats as removing the key.
        sharedPreferences.edit().putString(KEY_CONTACTS, value != null ? new Gson().toJson(value) : null).apply();
    }

    @Nullable
    public static Contacts getContacts(@NonNull Context ctx) {
        String json = PreferenceManager.getDefaultSharedPreferences(ctx).getString(KEY_CONTACTS, null);
        // Returns null when nothing is stored or the stored string is empty.
        return !TextUtils.isEmpty(json) ? new Gson().fromJson(json, Contacts.class) : null;
    }

}
