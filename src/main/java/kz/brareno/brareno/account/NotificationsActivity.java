/*
 * Shows one switch for new-stock notifications, starting from the stored preference. Each tap
 * saves the new state and then calls UtilitiesHelper.updateNotificationsSubscribe, so the
 * subscription is updated right after the preference changes.
 */
package kz.brareno.brareno.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Switch;

import kz.brareno.brareno.R;
import kz.brareno.brareno.ToolbarAppCompatActivity;
import kz.brareno.brareno.helpers.ExceptionHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.UtilitiesHelper;

/**
 * Activity for notifications of new stocks.
 * */
public final class NotificationsActivity extends ToolbarAppCompatActivity {

    public static void show(@NonNull Context ctx) {
        ctx.startActivity(new Intent(ctx, NotificationsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        setupToolbar();

        final Switch stocksState = findViewById(R.id.stocksState);
        stocksState.setChecked(PreferencesHelper.isReceiveNotifications(this));
        // A click listener runs only on user taps, so the setChecked above triggers nothing; by
        // the time onClick runs, isChecked already holds the toggled state.
        stocksState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The new state is saved before the subscription update is called.
                    PreferencesHelper.setReceiveNotifications(NotificationsActivity.this, stocksState.isChecked());
                    UtilitiesHelper.updateNotificationsSubscribe(NotificationsActivity.this);
                } catch (Exception e) {
                    ExceptionHelper.displayException(NotificationsActivity.this, e);
                }
            }
        });
    }
}
