/*
 * Walks log-in and registration from the home screen against the test account service. A host
 * fragment is the log-in fragment's target and records success; helpers reach into each field's
 * layout, and alertAfterClicking clicks, waits for the alert, reads and dismisses it. The test
 * trips the form's own checks, then the service's refusals, then registers and expects a log-in
 * once the home screen resumes.
 */
package com.norsazo.cooper.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Log-in and registration with the stand-in account service, from the home screen: the form's own
 * checks and the service's field errors, each shown on the form.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationAndLogInTest {

    /** Where the log-in screen reports its success (as the scrapbook screen does). */
    public static class Host extends Fragment implements LogInFragment.LogInFragmentListener {
        /**
         * Set through the listener by the log-in fragment and read by the final wait.
         */
        boolean loggedIn;

        @Override
        public void onLogInSuccess() {
            loggedIn = true;
        }
    }

    private static void type(View form, int id, String text) {
        ((EditText) ((ViewGroup) form.findViewById(id)).getChildAt(1)).setText(text);
    }

    private static String value(View form, int id) {
        return ((EditText) ((ViewGroup) form.findViewById(id)).getChildAt(1)).getText().toString();
    }

    /**
     * The terms field nests its CheckBox as the first child of its first child.
     */
    private static void check(View form, int id) {
        ((CheckBox) ((ViewGroup) ((ViewGroup) form.findViewById(id)).getChildAt(0)).getChildAt(0)).setChecked(true);
    }

    /**
     * A field the form flags in error is activated; this reads that flag.
     */
    private static boolean marked(View form, int id) {
        return form.findViewById(id).isActivated();
    }

    /** Clicks and waits for the alert it brings, returning its message (the alert is closed). */
    private static String alertAfterClicking(View button) throws Exception {
        // Remembers the latest alert so a new one can be told apart; ProgressDialog is an
        // AlertDialog subclass, so the wait skips it while a request runs.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        HomeScreen.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // Dismisses with the positive button and idles so that click's handling runs before the
        // next step.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void registersWithFieldErrorsShownThenIsLoggedInOnReturn() throws Exception {
        ActivityController<HomeActivity> controller = HomeScreen.startController();
        HomeActivity home = controller.get();
        Host host = new Host();
        // commitNow adds the host at once, so it exists before it becomes the log-in fragment's
        // target.
        home.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        LogInFragment logIn = LogInFragment.newInstance(AccountType.SCRAPBOOK);
        logIn.setTargetFragment(host, 0);
        home.transitionToFragment(logIn);
        // Runs the pending transition so the log-in fragment has its view before the form is read.
        home.getSupportFragmentManager().executePendingTransactions();
        View form = logIn.getView();

        // the form's check, then the service's refusal
        assertEquals(home.getString(R.string.registration_invalid_fields_message), alertAfterClicking(form.findViewById(R.id.log_in_button)));
        assertTrue(marked(form, R.id.email_field) && marked(form, R.id.password_field));
        type(form, R.id.email_field, "ann@example.com");
        type(form, R.id.password_field, "wrong");
        assertEquals(home.getString(R.string.santamaria_credentials_error), alertAfterClicking(form.findViewById(R.id.log_in_button)));
        assertFalse(host.loggedIn);

        form.findViewById(R.id.register_button).performClick();
        // The register button starts RegistrationActivity, which next builds and resumes from the
        // started intent.
        RegistrationActivity registration = HomeScreen.next();
        // The root view holds every registration field, so the helpers can search it.
        View fields = registration.findViewById(R.id.register_button).getRootView();
        type(fields, R.id.title_field, "Mr");
        type(fields, R.id.first_name_field, "Carl");
        type(fields, R.id.last_name_field, "Dunn");
        type(fields, R.id.email_field, "ann@example.com");
        type(fields, R.id.confirm_email_field, "ann@example.org");
        type(fields, R.id.password_field, "abc");
        type(fields, R.id.confirm_password_field, "abc");
        // With the terms unchecked, the form refuses first and flags the terms field.
        assertEquals(registration.getString(R.string.registration_invalid_fields_message), alertAfterClicking(fields.findViewById(R.id.register_button)));
        assertTrue(marked(fields, R.id.term_conditions_field));
        check(fields, R.id.term_conditions_field);
        // Once the terms are checked, the differing emails are the next refusal; the matching
        // passwords stay unflagged.
        assertEquals(registration.getString(R.string.registration_emails_dont_match), alertAfterClicking(fields.findViewById(R.id.register_button)));
        assertTrue(marked(fields, R.id.email_field) && marked(fields, R.id.confirm_email_field));
        assertFalse(marked(fields, R.id.password_field));

        // the service rejects the email in use and the short password, field by field
        type(fields, R.id.confirm_email_field, "ann@example.com");
        String refusal = alertAfterClicking(fields.findViewById(R.id.register_button));
        assertTrue(refusal, refusal.contains("Email:  An account with this email address exists already"));
        assertTrue(refusal, refusal.contains("Password:  The password needs at least 6 characters"));

        type(fields, R.id.email_field, "carl@example.com");
        type(fields, R.id.confirm_email_field, "carl@example.com");
        type(fields, R.id.password_field, "secret1");
        type(fields, R.id.confirm_password_field, "secret1");
        assertEquals(registration.getString(R.string.scrapbook_registration_succeeded_message),
                alertAfterClicking(fields.findViewById(R.id.register_button)));
        assertTrue(registration.isFinishing());

        // back on the log-in screen, the stored credentials log in
        controller.pause().resume();
        HomeScreen.idleUntil(() -> host.loggedIn);
    }
}
