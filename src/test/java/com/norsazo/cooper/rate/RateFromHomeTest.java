/*
 * Checks the rating prompt as HomeActivity starts. The preferences are seeded so that this start
 * is the fifth launch and the first launch was eight days ago. The prompt's Rate button should
 * then open the app's store page and close the dialog.
 */
package com.norsazo.cooper.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RateFromHomeTest {

    @Test
    public void theFifthLaunchAWeekOnAsksForARatingAndRateOpensTheStore() throws Exception {
        // The preferences are written before the activity starts because the prompt reads them
        // during that launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("rate_app_prefs", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 4)
                .putLong("date_first_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))
                .commit();
        HomeActivity home = HomeScreen.start();
        // Idling lets the dialog fragment be added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment prompt = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("RateAppPromptDialogFragment");
        Dialog dialog = prompt.getDialog();

        dialog.findViewById(R.id.button_rating_rate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rate starts a VIEW intent for the store page, and afterwards the dialog fragment is
        // gone.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.norsazo.cooper"), store.getData());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("RateAppPromptDialogFragment"));
    }
}
