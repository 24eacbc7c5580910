/*
 * Tests the feedback form and how ServerHelper passes server refusals to callbacks. The send
 * button is enabled only once both the e-mail and the message have text. A successful send shows a
 * dialog, and its negative button closes the screen. The second test calls ServerHelper directly
 * and collects the messages of the exceptions its callbacks receive.
 */
package kz.brareno.brareno;

import static kz.brareno.brareno.ShopServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kz.brareno.brareno.helpers.ServerHelper;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public final ShopServerRule mServer = new ShopServerRule();

    @Test
    public void feedbackSentOnceBothFieldsFilled() throws Exception {
        FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        View send = activity.findViewById(R.id.send);
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.email)).setText("ann@example.com");
        // An e-mail alone is not enough: the button stays disabled until the message has text too.
        assertFalse(send.isEnabled());
        ((EditText) activity.findViewById(R.id.message)).setText("Great shop");
        assertTrue(send.isEnabled());

        send.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The success text is read from the latest dialog. Its negative button then finishes the
        // activity.
        assertEquals(activity.getString(R.string.send_message_success), ShopServerRule.dialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
    }

    @Test
    public void serverRefusalsReachCallbacksAsMessages() throws Exception {
        // Keyed by request, so each callback's message is kept apart whichever answer arrives
        // first.
        Map<String, String> errors = new HashMap<>();
        ServerHelper server = ServerHelper.getInstance();
        // a 401 whose error body holds the envelope, then a 200 answer with error true
        server.login("demo@example.com", "wrong", (data, e) -> errors.put("login", e.getMessage()));
        // A message of a single space is refused by the server as missing.
        server.feedback("ann@example.com", " ", (data, e) -> errors.put("feedback", e.getMessage()));
        // Both requests run at the same time, so this polls until both callbacks have reported.
        waitFor(() -> errors.size() == 2);
        assertEquals("Wrong e-mail or password", errors.get("login"));
        assertEquals("Please give your e-mail and a message", errors.get("feedback"));
    }
}
