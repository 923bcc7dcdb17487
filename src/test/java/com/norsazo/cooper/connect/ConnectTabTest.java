/*
 * Opens the connect tab on a started HomeActivity and checks its fixed content and where each
 * button leads. Buttons that leave the app are checked through the intent returned by click.
 * Buttons that open activities inside the app go through HomeScreen.next. The telephony feature is
 * set before the home screen starts, since the hotline click is expected to produce a tel: intent.
 */
package com.norsazo.cooper.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.HTMLViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectTabTest {

    /**
     * Clicks the view and returns the next intent recorded by the application's shadow, or null if
     * the click started nothing.
     */
    private static Intent click(View view) {
        view.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsTheVersionAndOpensFeedbackHotlinePagesSettingsAndSocialPages() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        HomeActivity home = HomeScreen.start();
        View tab = HomeScreen.openTab(home, R.string.title_tab_connect).getView();

        // The expected text has two spaces between its two parts, so whatever builds it must keep
        // both.
        assertEquals("1.0  (1)", ((TextView) tab.findViewById(R.id.version_text_view)).getText().toString());
        // the account service's newsletter controller takes no sign-ups (canRegister)
        assertEquals(View.GONE, tab.findViewById(R.id.newsletter_signup_layout).getVisibility());

        Intent feedback = click(tab.findViewById(R.id.share_feedback_button));
        assertEquals(Intent.ACTION_SEND, feedback.getAction());
        assertArrayEquals(new String[] {"feedback@example.com"}, feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Spaces in the dialled number appear percent-encoded as %20 inside the tel: URI.
        assertEquals(Uri.parse("tel:0333%20222%207171"), click(tab.findViewById(R.id.call_hotline_button)).getData());

        tab.findViewById(R.id.button_legal).performClick();
        // HomeScreen.next is expected to return the activity started by the click just before it.
        Activity legal = HomeScreen.next();
        assertEquals(HTMLViewActivity.class, legal.getClass());
        assertEquals("Legal", legal.getTitle().toString());
        tab.findViewById(R.id.button_acknowledgements).performClick();
        assertEquals("Acknowledgements", HomeScreen.next().getTitle().toString());
        tab.findViewById(R.id.button_settings).performClick();
        assertEquals(ApplicationSettingsActivity.class, HomeScreen.next().getClass());

        // website, promotions, Twitter, Facebook, Pinterest, YouTube, Instagram, LinkedIn
        ViewGroup social = tab.findViewById(R.id.social_buttons_grid);
        // Eight buttons in the order listed above; only the first and the last are checked, each
        // through the data URI of its view intent.
        assertEquals(8, social.getChildCount());
        assertEquals(Uri.parse("http://localhost:18089/web/"), click(social.getChildAt(0)).getData());
        assertEquals(Uri.parse("https://www.linkedin.com/company/cooperpaints"), click(social.getChildAt(7)).getData());
    }
}
