/*
 * Drives the account screens under Robolectric against the server that ShopServerRule provides,
 * and checks each UI action both on screen and by asking ServerHelper directly. Most tests start
 * with signIn and keep its token to read the user or addresses from the server after the screen
 * has acted. The helpers details, saveAddress and row hold the steps the address tests share: open
 * the detail screen, act as the form it launches and return the form's result, then read a row.
 * failedAddressRequestIsShown replaces ServerHelper's private service before it creates the
 * activity, so the activity's requests go through the failing client.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.call;
import static kz.brareno.brareno.ShopServerRule.dialog;
import static kz.brareno.brareno.ShopServerRule.nextStarted;
import static kz.brareno.brareno.ShopServerRule.signIn;
import static kz.brareno.brareno.AuthorizationTest.type;
import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;

import okhttp3.OkHttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kz.brareno.brareno.account.AccountActivity;
import kz.brareno.brareno.account.AccountDetailActivity;
import kz.brareno.brareno.account.NotificationsActivity;
import kz.brareno.brareno.account.address.Address;
import kz.brareno.brareno.account.address.AddressesActivity;
import kz.brareno.brareno.account.order.OrdersHistoryActivity;
import kz.brareno.brareno.authorization.AuthorizationActivity;
import kz.brareno.brareno.helpers.PreferencesHelper;
import kz.brareno.brareno.helpers.ServerHelper;
import retrofit2.Retrofit;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit applies this rule around each test. The static helpers below reach the server through
     * ShopServerRule's static methods, not through this field.
     */
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();


    /**
     * Reads the token's saved addresses from the server, so a test can check what was stored and
     * not just what the list shows.
     */
    private static Address[] addresses(String token) throws Exception {
        return call(cb -> ServerHelper.getInstance().getAddresses(token, cb));
    }

    /**
     * Waits until the list holds one row, the one address the signed-in account starts with.
     * addressesAddedEditedDeleted counts from this: 2 rows after adding and 1 after deleting.
     */
    private static AccountDetailActivity details() throws Exception {
        AccountDetailActivity activity = Robolectric.setupActivity(AccountDetailActivity.class);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        return activity;
    }

    /** Types into the AddressesActivity the detail screen started, saves, and hands its result back. */
    private static void saveAddress(AccountDetailActivity detail, String fio, String address) throws Exception {
        // Takes the result request the detail screen made, so the add or edit click must come
        // first. The request intent is kept to match the result when it is handed back.
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        // Parcelled as between screens, so the form edits a copy of the listed address
        Parcel parcel = Parcel.obtain();
        request.intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte written, not from the
        // end.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        AddressesActivity form = Robolectric.buildActivity(AddressesActivity.class, copy).setup().get();
        View root = form.getWindow().getDecorView();
        type(root, R.id.fio, fio);
        type(root, R.id.phone, "+7 700 111 22 33");
        type(root, R.id.address, address);
        // The save item comes from the toolbar menu. Asserting that it is enabled shows that the
        // three typed fields are enough to allow saving.
        MenuItem save = ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().findItem(R.id.save);
        assertTrue(save.isEnabled());
        form.onOptionsItemSelected(save);
        // Saving sends a request, so the form finishes later and this polls until it does.
        waitFor(form::isFinishing);
        // Delivers the form's result code and data to the detail screen as if the form had
        // returned, using the original request intent so the detail screen can tell which request
        // is answered.
        shadowOf(detail).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    private static String row(RecyclerView list, int position) throws Exception {
        // A view holder exists only once the list has laid out and bound that position, so this
        // waits for it before reading its address text.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.address)).getText().toString();
    }

    @Test
    public void accountButtonsOpenScreensAndLogoutEndsSession() throws Exception {
        // The token is kept so that, after logout, the server can be asked whether it still
        // accepts it.
        String token = signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View account = main.getSupportFragmentManager().findFragmentById(R.id.startMenuFragment).getView().findViewById(R.id.account);
        account.performClick();
        // With a session, the account button opens AccountActivity. After logout the same button
        // leads to AuthorizationActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without launching them, so the captured intent is
        // used to build the screen here.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();

        activity.findViewById(R.id.accountDetails).performClick();
        assertEquals(AccountDetailActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.ordersHistory).performClick();
        assertEquals(OrdersHistoryActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.notifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), nextStarted(activity));

        // Logout finishes the screen and clears the local authorization flag at once, so both are
        // asserted without waiting.
        activity.findViewById(R.id.logout).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(PreferencesHelper.isAuthorized(activity));
        // The server ends the session asynchronously, so this polls until getUser with the old
        // token yields null.
        waitFor(() -> ShopServerRule.<User>call(cb -> ServerHelper.getInstance().getUser(token, cb)) == null);
        account.performClick();
        assertEquals(AuthorizationActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void detailsSavedAndPasswordChanged() throws Exception {
        String token = signIn();
        AccountDetailActivity activity = details();
        // The seeded account's first name is Dana. Changing it to Dina shows that the field was
        // loaded and then saved.
        assertEquals("Dana", ((TextView) activity.findViewById(R.id.firstName)).getText().toString());
        View root = activity.getWindow().getDecorView();
        type(root, R.id.firstName, "Dina");
        type(root, R.id.contactNumber, "+7 700 999 99 99");
        activity.findViewById(R.id.saveAccountDetail).performClick();
        waitFor(() -> activity.getString(R.string.account_details_saved).equals(ShadowToast.getTextOfLatestToast()));
        // Read back from the server: the first name and phone changed, and the last name "Demo",
        // which was not typed, is kept.
        User user = call(cb -> ServerHelper.getInstance().getUser(token, cb));
        assertEquals("Dina", user.getFirstName());
        assertEquals("Demo", user.getLastName());
        assertEquals("+7 700 999 99 99", user.getPhone());

        // Changes the password from secret1 to secret2. Logging in with secret2 afterwards proves
        // the server took it.
        type(root, R.id.currentPassword, "secret1");
        type(root, R.id.newPassword, "secret2");
        type(root, R.id.confirmPassword, "secret2");
        activity.findViewById(R.id.changePassword).performClick();
        waitFor(() -> activity.getString(R.string.password_success_changed).equals(ShadowToast.getTextOfLatestToast()));
        String newToken = call(cb -> ServerHelper.getInstance().login("demo@example.com", "secret2", cb));
        assertNotNull(newToken);
    }

    @Test
    public void failedAddressRequestIsShown() throws Exception {
        signIn();
        // the network fails for the address list alone, which the screen asks for after the user
        ServerHelper helper = ServerHelper.getInstance();
        // The private fields are found by name, so renaming mRetrofit or mService in ServerHelper
        // breaks this test.
        Field retrofit = ServerHelper.class.getDeclaredField("mRetrofit");
        Field service = ServerHelper.class.getDeclaredField("mService");
        retrofit.setAccessible(true);
        service.setAccessible(true);
        // Only requests whose path ends in /user/addresses fail with an IOException. Every other
        // request goes on, so the user still loads.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("/user/addresses")) throw new IOException("offline");
            return chain.proceed(chain.request());
        }).build();
        // Builds a new service of the field's interface type from a copy of the existing Retrofit
        // that uses the failing client, and stores it in mService. mRetrofit itself is left
        // unchanged.
        service.set(helper, ((Retrofit) retrofit.get(helper)).newBuilder().client(client).build().create(service.getType()));
        AccountDetailActivity activity = Robolectric.setupActivity(AccountDetailActivity.class);
        waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        // The error message ends with the exception text "offline", which shows that the
        // IOException message reaches the screen.
        assertTrue(((TextView) activity.findViewById(R.id.message)).getText().toString().endsWith("offline"));
    }

    @Test
    public void changePasswordChecksInOrder() throws Exception {
        signIn();
        AccountDetailActivity activity = details();
        View root = activity.getWindow().getDecorView();
        View change = activity.findViewById(R.id.changePassword);
        // Each row is {current, new, confirm, expected dialog}, and each row fills one more field.
        // "abc12" has five characters and fails the length check. "abc123" has six, passes it, and
        // then fails because the confirmation differs.
        String[][] steps = {
                {"", "", "", "Please enter Current password"},
                {"secret1", "", "", "Please enter New password"},
                {"secret1", "abc12", "", "Please enter Confirm password"},
                {"secret1", "abc12", "abc13", activity.getString(R.string.bad_password_length)},
                {"secret1", "abc123", "abc124", activity.getString(R.string.bad_confirm_password)},
        };
        for (String[] step : steps) {
            type(root, R.id.currentPassword, step[0]);
            type(root, R.id.newPassword, step[1]);
            type(root, R.id.confirmPassword, step[2]);
            // The button is enabled only when the confirm field has text. The first three rows
            // still click it while it is disabled and expect a dialog.
            assertEquals(!step[2].isEmpty(), change.isEnabled());
            change.performClick();
            assertEquals(step[3], dialog());
        }
        // After every refused change, secret1 still logs in.
        assertNotNull(ShopServerRule.<String>call(cb -> ServerHelper.getInstance().login("demo@example.com", "secret1", cb)));
    }

    @Test
    public void addressesAddedEditedDeleted() throws Exception {
        String token = signIn();
        AccountDetailActivity activity = details();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        activity.findViewById(R.id.addAddress).performClick();
        saveAddress(activity, "Ann Lee", "5 New Road");
        // The new address is added as the second row (position 1), after the account's first one.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(row(list, 1).contains("5 New Road"));
        assertEquals(2, addresses(token).length);

        // Edits the first row. saveAddress fills the form's copy, and the result replaces that
        // row's text on screen and its entry on the server.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit).performClick();
        saveAddress(activity, "Dana Demo", "7 Other Lane");
        assertTrue(row(list, 0).contains("7 Other Lane"));
        assertEquals("7 Other Lane", addresses(token)[0].getAddress());

        // Deletes the second row, "5 New Road", which asks for confirmation first.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.delete).performClick();
        // The dialog is kept so its positive button can be clicked after its message has been
        // checked.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.delete_address_question), dialog());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously, so this polls until one row is left. That row is the
        // edited address.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        Address[] left = addresses(token);
        assertEquals(1, left.length);
        assertEquals("7 Other Lane", left[0].getAddress());
    }
}
