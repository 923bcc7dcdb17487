/*
 * Checks when RateAppPrompt asks for a rating, using a bare FragmentActivity as host. Each launch
 * calls init and runs pending fragment transactions, then checks whether the dialog fragment was
 * added under its tag. answer hands the chosen option to the prompt's onClick the way the dialog
 * would. The launch state lives in the rate_app_prefs shared preferences, which the second test
 * edits directly.
 */
package com.norsazo.cooper.rate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norsazo.cooper.connect.SocialEngagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RateAppPromptTest {

    /**
     * The tag that the prompt's dialog fragment is added and found under.
     */
    private static final String TAG = "RateAppPromptDialogFragment";

    private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    /** One launch: true when it asks for a rating (the dialog shows). */
    private boolean launch(RateAppPrompt prompt) {
        prompt.init();
        // Until pending transactions run, the dialog fragment cannot be found by its tag.
        host.getSupportFragmentManager().executePendingTransactions();
        return host.getSupportFragmentManager().findFragmentByTag(TAG) != null;
    }

    private void answer(RateAppPrompt prompt, RateAppPromptDialogFragment.SelectedOption option) {
        prompt.onClick((DialogFragment) host.getSupportFragmentManager().findFragmentByTag(TAG), option);
        host.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void asksAfterEnoughLaunchesAgainAfterLaterAndNeverAfterNoThanks() {
        RateAppPrompt prompt = new RateAppPrompt(host, new SocialEngagement(host.getResources()));
        prompt.setMinLaunchesUntilPrompt(3);
        assertFalse(launch(prompt));
        assertFalse(launch(prompt));
        // With a minimum of 3, the first two launches stay quiet and the third asks.
        assertTrue(launch(prompt));

        answer(prompt, RateAppPromptDialogFragment.SelectedOption.REMIND);
        // REMIND restarts the count: two more quiet launches, then the third asks again.
        assertFalse(launch(prompt));
        assertFalse(launch(prompt));
        assertTrue(launch(prompt));

        answer(prompt, RateAppPromptDialogFragment.SelectedOption.NO_THANKS);
        // After NO_THANKS, none of the next four launches asks.
        for (int i = 0; i < 4; i++) {
            assertFalse(launch(prompt));
        }
    }

    @Test
    public void waitsTheDaysFromTheFirstLaunch() {
        RateAppPrompt prompt = new RateAppPrompt(host, new SocialEngagement(host.getResources()));
        prompt.setMinDaysUntilPrompt(2);
        assertFalse(launch(prompt));
        // Moving the first launch back exactly two days meets the two-day minimum on the next
        // launch.
        host.getSharedPreferences("rate_app_prefs", Context.MODE_PRIVATE).edit()
                .putLong("date_first_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();
        assertTrue(launch(prompt));
    }
}
