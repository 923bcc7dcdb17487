/*
 * Drives the account tab of a started HomeActivity through one scenario in which each step relies
 * on the state left by the one before. A refused log-in raises an alert and leaves the log-in
 * controls showing. An accepted log-in fills in the account name and number and raises a pricing
 * alert. After a log-out, the create-account button starts a view intent. The two helpers fill and
 * submit the log-in form and read the message of the dialog still on screen.
 */
package com.norsazo.cooper.commerce.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The shop account tab: log-in refused and accepted, the pricing warning, log-out, the create-account page. */
@RunWith(RobolectricTestRunner.class)
public class ShopAccountTest {

    /**
     * Returns null when no dialog was ever shown and also when the latest one was dismissed, so a
     * wait on a message cannot match an alert that an earlier step already closed.
     */
    private static String latestAlert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Both fields are set, replacing any earlier text, before the click, so the click handler
     * reads exactly the values passed here.
     */
    private static void logIn(View view, String username, String password) {
        ((EditText) view.findViewById(R.id.edit_text_username)).setText(username);
        ((EditText) view.findViewById(R.id.edit_text_password)).setText(password);
        view.findViewById(R.id.action_button_log_in).performClick();
    }

    @Test
    public void logsInToTheShopAccountAndOutAndOpensTheCreateAccountPage() throws Exception {
        HomeActivity home = HomeScreen.start();
        View view = HomeScreen.openTab(home, R.string.title_fragment_account).getView();
        // The skip-log-in controls are hidden on this tab from the start.
        assertEquals(View.GONE, view.findViewById(R.id.skip_log_in_controls).getVisibility());

        logIn(view, "new@example.com", "wrong");
        // The log-in answer arrives asynchronously, so the test waits for the alert instead of
        // asserting straight after the click.
        HomeScreen.idleUntil(() -> "The user name or password is not right.".equals(latestAlert()));
        // Dismissed so that latestAlert returns null again and the later pricing-alert check
        // cannot pass on this dialog.
        ShadowAlertDialog.getLatestDialog().dismiss();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_log_in_controls).getVisibility());

        logIn(view, "new@example.com", "decorate2");
        HomeScreen.idleUntil(() -> view.findViewById(R.id.layout_log_out_controls).getVisibility() == View.VISIBLE);
        assertEquals("Fresh Coat Painting", ((TextView) view.findViewById(R.id.text_view_account_name)).getText().toString());
        assertEquals("DDC-209917", ((TextView) view.findViewById(R.id.text_view_account_number)).getText().toString());
        // Read without waiting: by the time the log-out controls show, the pricing alert is
        // expected to be up already.
        assertEquals("Your account prices are being set up; list prices are shown until then.", latestAlert());
        ShadowAlertDialog.getLatestDialog().dismiss();

        view.findViewById(R.id.action_button_log_out).performClick();
        HomeScreen.idleUntil(() -> view.findViewById(R.id.layout_log_in_controls).getVisibility() == View.VISIBLE);

        // The create-account button leaves the app, so it is checked through the next activity the
        // activity's shadow recorded rather than through the view.
        view.findViewById(R.id.button_create_account).performClick();
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18089/shop/profile/login", browser.getDataString());
    }
}
