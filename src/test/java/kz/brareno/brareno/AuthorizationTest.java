/*
 * Covers signing in, signing up and password reminders through AuthorizationActivity and
 * ForgotPasswordActivity. Success is judged by the authorization flag in preferences and by the
 * current user id in DatabaseHelper. tab finds the sign-in page (position 0) or the sign-up page
 * (position 1) by its fragment tag, waiting until it is added. type and currentUserId are
 * package-visible, so AccountTest also uses type.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.dialog;
import static kz.brareno.brareno.ShopServerRule.nextStarted;
import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.brareno.brareno.account.AccountActivity;
import kz.brareno.brareno.authorization.AuthorizationActivity;
import kz.brareno.brareno.authorization.ForgotPasswordActivity;
import kz.brareno.brareno.helpers.DatabaseHelper;
import kz.brareno.brareno.helpers.PreferencesHelper;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    /**
     * setText fires the field's TextWatchers as typing would, so checks that enable buttons react
     * to this.
     */
    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /**
     * Reads the private mCurrentUserId from the DatabaseHelper singleton. In these tests it is 1
     * for the seeded demo account and 2 for a newly signed-up one.
     */
    static int currentUserId() throws Exception {
        Field field = DatabaseHelper.class.getDeclaredField("mCurrentUserId");
        field.setAccessible(true);
        return field.getInt(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
    }

    private static boolean authorized() {
        return PreferencesHelper.isAuthorized(RuntimeEnvironment.getApplication());
    }

    /**
     * The tag has the form android:switcher:<container id>:<position>. Pages are added after
     * layout, so this polls until the fragment is found.
     */
    private static View tab(AuthorizationActivity activity, int position) throws Exception {
        String tag = "android:switcher:" + R.id.container + ":" + position;
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment.getView();
    }


    @Test
    public void drawerSignInThenOpensAccount() throws Exception {
        // No sign-in happens first, so the account button must lead to AuthorizationActivity.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        View account = main.getSupportFragmentManager().findFragmentById(R.id.startMenuFragment).getView().findViewById(R.id.account);
        account.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), intent.getComponent().getClassName());

        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, intent).setup().get();
        View signIn = tab(auth, 0);
        // With both fields empty, the sign-in button starts disabled.
        assertFalse(signIn.findViewById(R.id.signIn).isEnabled());
        type(signIn, R.id.email, "demo@example.com");
        type(signIn, R.id.password, "secret1");
        signIn.findViewById(R.id.signIn).performClick();
        waitFor(auth::isFinishing);
        assertTrue(authorized());
        assertEquals(1, currentUserId());
        // After sign-in, MainActivity opens AccountActivity itself, later. peek waits for the
        // start without using it up, and nextStarted then reads it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AccountActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        AuthorizationActivity auth = Robolectric.setupActivity(AuthorizationActivity.class);
        View signIn = tab(auth, 0);
        type(signIn, R.id.email, "demo@example.com");
        type(signIn, R.id.password, "secret2");
        signIn.findViewById(R.id.signIn).performClick();
        // The server's refusal text appears in a dialog. The screen stays open and no session is
        // recorded.
        waitFor(() -> "Wrong e-mail or password".equals(dialog()));
        assertFalse(authorized());
        assertFalse(auth.isFinishing());
    }

    @Test
    public void signUpWithNewEmailSignsIn() throws Exception {
        AuthorizationActivity auth = Robolectric.setupActivity(AuthorizationActivity.class);
        View signUp = tab(auth, 1);
        type(signUp, R.id.email, "new@example.com");
        type(signUp, R.id.password, "secret9");
        type(signUp, R.id.confirmPassword, "secret9");
        signUp.findViewById(R.id.signUp).performClick();
        waitFor(auth::isFinishing);
        assertTrue(authorized());
        // The new account gets id 2, after the seeded account's 1.
        assertEquals(2, currentUserId());
    }

    @Test
    public void signUpChecksInOrder() throws Exception {
        AuthorizationActivity auth = Robolectric.setupActivity(AuthorizationActivity.class);
        View form = tab(auth, 1);
        View signUp = form.findViewById(R.id.signUp);
        // Each row is {e-mail, password, confirmation, expected dialog}, and each row fills one
        // more field. "12345" has five characters and fails the length check. "123456" has six,
        // passes it, and fails on the differing confirmation.
        String[][] steps = {
                {"", "", "", "Please enter E-mail"},
                {"a@example.com", "", "", "Please enter Password"},
                {"a@example.com", "12345", "", "Please enter Confirm password"},
                {"a@example.com", "12345", "54321", auth.getString(R.string.bad_password_length)},
                {"a@example.com", "123456", "123457", auth.getString(R.string.bad_confirm_password)},
        };
        for (String[] step : steps) {
            type(form, R.id.email, step[0]);
            type(form, R.id.password, step[1]);
            type(form, R.id.confirmPassword, step[2]);
            // The sign-up button is enabled only when the confirmation field has text. The first
            // three rows click it while it is disabled.
            assertEquals(!step[2].isEmpty(), signUp.isEnabled());
            signUp.performClick();
            assertEquals(step[3], dialog());
        }
        // None of the refused steps signs the user in.
        assertFalse(authorized());
    }

    @Test
    public void forgotPasswordSendsReminder() throws Exception {
        AuthorizationActivity auth = Robolectric.setupActivity(AuthorizationActivity.class);
        tab(auth, 0).findViewById(R.id.forgotPassword).performClick();
        Intent intent = shadowOf(auth).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), intent.getComponent().getClassName());
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
        View root = forgot.getWindow().getDecorView();

        // The same screen is used twice. After an unknown e-mail shows the server's error, the
        // form still sends the reminder for the known one.
        type(root, R.id.email, "nobody@example.com");
        root.findViewById(R.id.send).performClick();
        waitFor(() -> "No account uses this e-mail".equals(dialog()));

        type(root, R.id.email, "demo@example.com");
        root.findViewById(R.id.send).performClick();
        waitFor(() -> forgot.getString(R.string.remind_success).equals(dialog()));
    }
}
