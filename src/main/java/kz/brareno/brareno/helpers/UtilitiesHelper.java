/*
 * Small static helpers for display and app-wide actions. They build coloured price and quantity
 * text, format dates, hash strings, and join strings. They also keep the push-topic subscription
 * in line with the stored preference. handleException closes the wait dialog before showing the
 * error, and afterReloadUser drops the cart cache and broadcasts a cart refresh so views reload.
 */
package kz.brareno.brareno.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kz.brareno.brareno.Constants;
import kz.brareno.brareno.R;

public final class UtilitiesHelper {

    private static final String TOPIC_NEWS = "news";

    public static Drawable setTintColor(@NonNull Context ctx, @NonNull Drawable drawable, @ColorRes int resId) {
        ColorStateList colours = ContextCompat.getColorStateList(ctx, resId);
        Drawable d = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(d, colours);
        return d;
    }

    /**
     * Returns the digest as 32 lowercase hex characters. Each byte is masked to 0..255, and
     * single-digit values are zero-padded, so byte 0x0A becomes "0a". The string is encoded with
     * the platform default charset.
     */
    static String getMd5(@NonNull String s) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(s.getBytes());
        byte[] md5Bytes = messageDigest.digest();
        StringBuilder md5String = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            int bt = md5Byte & 0xff;
            String strHex = Integer.toHexString(bt);
            if (strHex.length() == 1) {
                md5String.append('0');
            }
            md5String.append(strHex);
        }
        return md5String.toString();
    }

    public static void handleException(@NonNull Context ctx, @NonNull Exception exp) {
        // The wait dialog is dismissed first, so it does not stay over the error dialog.
        WaitHelper.dismiss(ctx);
        ExceptionHelper.displayException(ctx, exp);
    }

    public static Spanned fromHtml(@NonNull String html) {
        // The flag-taking overload exists from API 24; older devices use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    private static String colorToString(int color) {
        // Keeps only the RGB bits, so alpha is dropped: 0x80FF0000 becomes "#FF0000".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * Shows the bold current price, prefixed with "~" when multiplier is above 0. A struck-through
     * old price follows only when oldPrice is above 0.
     */
    public static Spanned getPrice(@NonNull Context ctx, float price, float oldPrice, float multiplier) {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("<b><font color='%s'>%s%s</font></b>"
                , colorToString(ContextCompat.getColor(ctx, R.color.fifthColor))
                , multiplier > 0 ? "~" : ""
                , String.format(ctx.getString(R.string.format_tg), price)));

        if (oldPrice > 0) {
            sb.append(" ");
            sb.append(String.format("<strike><font color='%s'>%s</font></strike>"
                    , colorToString(ContextCompat.getColor(ctx, R.color.secondaryColor))
                    , String.format(ctx.getString(R.string.format_tg), oldPrice))
            );
        }

        return fromHtml(sb.toString());
    }

    public static void showToast(@NonNull Context ctx, @NonNull String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Skips null and empty parts, and puts the delimiter only between kept parts: concat(", ",
     * "a", "", "b") gives "a, b", and all-empty input gives "".
     */
    public static String concat(String delimiter, String... params) {
        StringBuilder sb = new StringBuilder();

        for (String child : params) {
            if (!TextUtils.isEmpty(child)) {
                if (sb.length() > 0) sb.append(delimiter);
                sb.append(child);
            }
        }

        return sb.toString();
    }

    @NonNull
    public static String dateToStr(@NonNull Date date, @NonNull String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

        return dateFormat.format(date);
    }

    public static Date strToDate(@NonNull String date, @NonNull String format) throws ParseException {
        // Uses the default locale, so month and day names in the string must match the device
        // language.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());

        return dateFormat.parse(date);
    }

    public static void updateNotificationsSubscribe(@NonNull Context ctx) {
        if (PreferencesHelper.isReceiveNotifications(ctx)) {
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_NEWS);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_NEWS);
        }
    }

    /**
     * Called after the user is reloaded: drops the cached cart so the next read queries the
     * database again, then tells listeners to refresh.
     */
    public static void afterReloadUser(@NonNull Context ctx) {
        DatabaseHelper.getInstance(ctx).clearCache();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent(Constants.ACTION_CART_REFRESH));
    }

    public static float stringToFloat(String text, float defaultValue) {
        try {
            // Null or unparsable text throws and is caught, so the default is returned.
            return Float.parseFloat(text);
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    public static Spanned getProductsDisplayCount(@NonNull Context ctx, float increment, int count, String unit, int textSize) {
        NumberFormat numberFormat = new DecimalFormat("#.##");

        // An increment of 0 or less counts as 1. The product is shown with at most two decimals:
        // count 3 with increment 0.25 gives "0.75", and count 3 with increment 0 gives "3".
        String stringCount = numberFormat.format(count * (increment > 0 ? increment : 1));
        SpannableString string;
        if (!TextUtils.isEmpty(unit)) {
            String text = stringCount + " " + unit;
            string = new SpannableString(text);
            // The size span starts right after the number, so it covers the space and the unit but
            // not the number.
            string.setSpan(new AbsoluteSizeSpan(textSize), stringCount.length(), text.length(), 0);
        } else {
            string = new SpannableString(stringCount);
        }

        return string;
    }

}
