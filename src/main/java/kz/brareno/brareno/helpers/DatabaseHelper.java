/*
 * Keeps a local SQLite cart and a list of recent searches behind one shared instance. Adding a
 * product inserts one row per unit. Reading the cart groups those rows by product id, so the row
 * count becomes the quantity. Every cart query filters on the user id set through
 * setCurrentUserId, and the grouped cart is cached until a write or clearCache drops it. Each
 * public method opens the database and closes it before returning.
 */
package kz.brareno.brareno.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import kz.brareno.brareno.DeliveryPrice;
import kz.brareno.brareno.cart.Cart;
import kz.brareno.brareno.good.Product;

/**
 * Singleton over the cart and recent-search tables; cart rows belong to the current user id,
 * stored in the user_token column, and reads are cached in mCartCache.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "base.sqlite";
    private static final int DB_VERSION = 8;

    private static final String TABLE_CART = "cart";
    private static final String KEY_ROW_ID = "rowid";
    private static final String KEY_ID = "id";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_NAME = "name";
    private static final String KEY_SHORT_DESCRIPTION = "short_description";
    private static final String KEY_PRICE = "price";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_UNIT = "unit";
    private static final String KEY_INCREMENT = "increment";

    private static final String TABLE_RECENT_SEARCH = "recent_search";
    private static final String KEY_CREATE_AT = "create_at";

    /**
     * Only the first context passed to getInstance is used; contexts passed on later calls are
     * ignored.
     */
    private static DatabaseHelper mHelper = null;
    /**
     * Holds the last grouped cart read. Writes and clearCache set it to null. It is not keyed by
     * user, so after changing the user id, clearCache must be called before reads show the new
     * user's rows.
     */
    private Cart[] mCartCache = null;
    /**
     * Stored as text in the user_token column, so 0 matches rows inserted without a user, since 0
     * is the column default.
     */
    private int mCurrentUserId = 0;
    /**
     * Held in memory only and never written to the database.
     */
    private DeliveryPrice mDeliveryPrice = null;

    private DatabaseHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    public DeliveryPrice getDeliveryPrice() {
        return mDeliveryPrice;
    }

    public void setDeliveryPrice(DeliveryPrice deliveryPrice) {
        mDeliveryPrice = deliveryPrice;
    }

    public static DatabaseHelper getInstance(@NonNull Context ctx) {
        if (mHelper == null) {
            mHelper = new DatabaseHelper(ctx);
        }

        return mHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The existence checks let onUpgrade call this method again after dropping only the cart
        // table, so the recent_search table and its rows survive an upgrade.
        if (!isTableExists(db, TABLE_CART)) {
            String fields = KEY_ID + " integer not null, " +
                    KEY_IMAGE + " text, " +
                    KEY_NAME + " text, " +
                    KEY_SHORT_DESCRIPTION + " text, " +
                    KEY_PRICE + " real not null default 0, " +
                    KEY_USER_TOKEN + " text not null default 0, " +
                    KEY_INCREMENT + " real not null default 0, " +
                    KEY_UNIT + " text";
            // The cart table has no key on the product id; each added unit is a separate row, and
            // rows are told apart by SQLite's implicit rowid.
            db.execSQL("create table `cart` ( " + fields + ")");
            db.execSQL("create index `idx_product_id_cart` on `cart` (`id`)");
            db.execSQL("create index `idx_user_token_cart` on `cart` (`user_token`)");
            db.execSQL("create index `idx_user_token_product_id_cart` on `cart` (`user_token`, `id`)");
        }

        if (!isTableExists(db, TABLE_RECENT_SEARCH)) {
            // The name column is unique, so addRecentSearch's replace overwrites an existing entry
            // instead of adding a duplicate.
            db.execSQL("create table `recent_search` ( " +
                    KEY_ID + " integer not null primary key autoincrement unique, " +
                    KEY_NAME + " text not null unique, " +
                    KEY_CREATE_AT + " integer not null)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the cart table is rebuilt on a version change, so cart contents are lost while
        // recent searches are kept.
        db.execSQL("drop table " + TABLE_CART);

        onCreate(db);
    }

    private boolean isTableExists(@NonNull SQLiteDatabase db, @NonNull String tableName) {
        // Counts sqlite_master entries whose tbl_name matches; indexes on the table also carry
        // that name, so any count above zero means the table is there.
        Cursor cursor = db.rawQuery("select count(*) from sqlite_master where tbl_name = ?", new String[]{tableName});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) > 0;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    private boolean isFieldExist(@NonNull SQLiteDatabase db, @NonNull String tableName, @NonNull String fieldName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            return cursor.getColumnIndex(fieldName) != -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns how many units of this product the current user has, which is the number of matching
     * rows, or 0 when the query yields nothing.
     */
    public int getCartProductCount(@NonNull Product product) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.query(TABLE_CART
                    , new String[]{"count(*)"}
                    , KEY_USER_TOKEN.concat("=?").concat(" and ").concat(KEY_ID).concat("=?")
                    , new String[]{String.valueOf(getCurrentUserId()), String.valueOf(product.getId())}
                    , null, null, null);
            try {
                if (cursor.moveToFirst())
                    return cursor.getInt(0);
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        return 0;
    }

    @Nullable
    public Cart[] getCartProducts() {
        // The cache is cloned on return, so callers can reorder or replace array slots without
        // touching it. The clone is shallow, so the Cart objects themselves are shared.
        if (mCartCache != null)
            return mCartCache.clone();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Grouping by id folds the unit rows into one Cart. count(*) gives the quantity, and
            // price and increment are averaged over the rows. Image, name, description and unit
            // are bare columns, so SQLite takes them from one of the grouped rows.
            Cursor cursor = db.query(TABLE_CART
                    , new String[]{"count(*)", KEY_IMAGE, KEY_NAME, KEY_SHORT_DESCRIPTION, "avg(" + KEY_PRICE + ")", "avg(" + KEY_INCREMENT + ")", KEY_ID, KEY_UNIT}
                    , KEY_USER_TOKEN.concat("=?")
                    , new String[]{String.valueOf(getCurrentUserId())}
                    , KEY_ID
                    , null, null);
            try {
                if (cursor.moveToFirst()) {
                    List<Cart> result = new ArrayList<>();
                    Cart cart;
                    do {
                        cart = new Cart();
                        cart.setCount(cursor.getInt(0));
                        cart.setImage(cursor.getString(1));
                        cart.setName(cursor.getString(2));
                        cart.setShortDescription(cursor.getString(3));
                        cart.setPrice(cursor.getFloat(4));
                        cart.setIncrement(cursor.getFloat(5));
                        // An increment of 0 counts as 1. For example, 3 rows at price 200 with
                        // increment 0.5 give 3 * 0.5 * 200 = 300; with increment 0 they give 3 * 1
                        // * 200 = 600.
                        cart.setTotal(cart.getCount() * (cart.getIncrement() == 0f ? 1f : cart.getIncrement()) * cart.getPrice());
                        cart.setId(cursor.getInt(6));
                        cart.setUnit(cursor.getString(7));
                        result.add(cart);
                    } while (cursor.moveToNext());

                    mCartCache = result.toArray(new Cart[result.size()]);

                    return mCartCache.clone();
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        // Returns null rather than an empty array when the user has no cart rows, and nothing is
        // cached in that case.
        return null;
    }

    /**
     * Adds exactly one unit; calling it n times puts n rows in the cart and gives a count of n.
     */
    public void addProductToCart(@NonNull Product product) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_USER_TOKEN, getCurrentUserId());
            values.put(KEY_ID, product.getId());
            values.put(KEY_IMAGE, product.getImage());
            values.put(KEY_NAME, product.getName());
            values.put(KEY_SHORT_DESCRIPTION, product.getShortDescriptions());
            values.put(KEY_PRICE, product.getPrice());
            values.put(KEY_UNIT, product.getUnit());
            values.put(KEY_INCREMENT, product.getIncrement());
            db.insert(TABLE_CART, null, values);

            mCartCache = null;
        } finally {
            db.close();
        }
    }

    public void clearCart() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Removes only the current user's rows; other users' carts and recent searches stay.
            db.delete(TABLE_CART, KEY_USER_TOKEN.concat("=?"), new String[]{String.valueOf(getCurrentUserId())});
            mCartCache = null;
        } finally {
            db.close();
        }
    }

    public void deleteAllProductsFromCart(int productId) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.delete(TABLE_CART
                    , KEY_USER_TOKEN.concat("=?").concat(" and ").concat(KEY_ID).concat("=?")
                    , new String[]{String.valueOf(getCurrentUserId()), String.valueOf(productId)});
            mCartCache = null;
        } finally {
            db.close();
        }
    }

    /**
     * Removes a single unit by deleting the first matching rowid, so the count drops by one. When
     * there is no matching row, nothing is deleted and the cache is kept.
     */
    public void deleteProductFromCart(@NonNull Product product) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.query(TABLE_CART
                    , new String[]{KEY_ROW_ID}
                    , KEY_USER_TOKEN.concat("=?").concat(" and ").concat(KEY_ID).concat("=?")
                    , new String[]{String.valueOf(getCurrentUserId()), String.valueOf(product.getId())}
                    , null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    db.delete(TABLE_CART, KEY_ROW_ID.concat("=?"), new String[]{cursor.getString(0)});
                    mCartCache = null;
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }

    }

    @Nullable
    public String[] getRecentSearches() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.query(TABLE_RECENT_SEARCH
                    , new String[]{KEY_NAME}
                    , null
                    , null
                    , null, null, KEY_CREATE_AT.concat(" desc"));
            try {
                if (cursor.moveToFirst()) {
                    List<String> result = new ArrayList<>();
                    do {
                        result.add(cursor.getString(0));
                    } while (cursor.moveToNext());

                    return result.toArray(new String[result.size()]);
                }
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
        // Returns null when there are no searches.
        return null;
    }

    public void clearRecentSearches() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // Recent searches are not tied to a user, so this removes every entry.
            db.delete(TABLE_RECENT_SEARCH, null, null);
        } finally {
            db.close();
        }
    }

    public void addRecentSearch(@NonNull String name) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, name);
            values.put(KEY_CREATE_AT, System.currentTimeMillis());
            // Because name is unique, replace deletes an earlier row with the same text and
            // inserts a fresh one with the current time. Repeating a search therefore moves it to
            // the top of getRecentSearches.
            db.replace(TABLE_RECENT_SEARCH, null, values);
        } finally {
            db.close();
        }
    }

    void clearCache() {
        mCartCache = null;
    }

    private int getCurrentUserId() {
        return mCurrentUserId;
    }

    public void setCurrentUserId(int value) {
        mCurrentUserId = value;
    }

}
