/*
 * Screen that opens the account's subscreens and performs log out. The click handlers take a View
 * because the layout's onClick attributes call them. Log out asks the server to end the session,
 * then resets local state, and leaves the screen only when every step succeeds.
 */
package kz.brareno.brareno.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.account.order.OrdersHistoryActivity;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

/**
 * The signed-in user's hub: account details, order history, notifications and log out.
 */
public final class AccountActivity extends ToolbarAppCompatActivity {

    public static void show(@NonNull Context ctx) {
        ctx.startActivity(new Intent(ctx, AccountActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // setupToolbar looks up R.id.toolbar, so the content view must already be set.
        setupToolbar();
    }

    public void accountDetailsOnClick(View view) {
        AccountDetailActivity.show(this);
    }

    public void ordersHistoryOnClick(View view) {
        OrdersHistoryActivity.show(this);
    }

    public void notificationsOnClick(View view) {
        NotificationsActivity.show(this);
    }

    /**
     * Ends the session on the server, forgets the stored preferences and gives the cart back to the
     * guest.
     */
    public void logoutOnClick(View view) {
        try {
            // The token is read from PreferencesHelper before clear runs on the next line, because
            // clearing first would lose it.
            ServerHelper.getInstance().logout(PreferencesHelper.getUserToken(this));
            PreferencesHelper.clear(this);
            DatabaseHelper.getInstance(this).setCurrentUserId(0);
            UtilitiesHelper.afterReloadUser(this);
            finish();
        } catch (Exception e) {
            ExceptionHelper.displayException(this, e);
        }
    }
}
