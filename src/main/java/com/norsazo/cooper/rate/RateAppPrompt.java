/*
 * Decides when to show the rating dialog and applies the user's choice from it, keeping a launch
 * count, the first-launch time and a "dont_show_again" flag in a private "rate_app_prefs"
 * preferences file. The caller sets the thresholds, both 0 by default so the prompt can appear on
 * each launch, and then calls init once per launch. onClick takes the chosen option, updates the
 * same preferences, and dismisses the dialog. Debug mode shows the dialog on every init without
 * touching the stored values.
 */
package com.norsazo.cooper.rate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norsazo.cooper.connect.SocialEngagement;

public class RateAppPrompt {

    private static final String TAG = RateAppPrompt.class.getSimpleName();
    private long minLaunchesUntilPrompt = 0;
    private long minDaysUntilPrompt = 0;
    private FragmentActivity hostActivity;
    private SharedPreferences preferences;
    /**
     * When true, init skips the counters and always shows the dialog.
     */
    private boolean debug = false;
    private SocialEngagement socialEngagement;

    public RateAppPrompt(FragmentActivity activity, SocialEngagement socialEngagement) {
        hostActivity = activity;
        this.socialEngagement = socialEngagement;
        preferences = hostActivity.getSharedPreferences("rate_app_prefs", Context.MODE_PRIVATE);
    }

    public void setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
    }

    public void setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        this.minDaysUntilPrompt = minDaysUntilPrompt;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Counts this launch and shows the rating dialog once enough launches and days have passed
     */
    public void init() {
        // Returns before any preference is read or written, so debug launches are not counted.
        if(debug){
            showDialog();
            return;
        }
        // Once the flag is set, nothing is counted or shown again.
        if (!preferences.getBoolean("dont_show_again", false)) {
            SharedPreferences.Editor editor = preferences.edit();

            // Increment launch counter
            long launch_count = preferences.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            Long date_firstLaunch = preferences.getLong("date_first_launch", 0);
            // 0 means no date has been stored yet, so this launch is recorded as the first.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_first_launch", date_firstLaunch);
            }

            // Wait at least n days before opening
            if (launch_count >= minLaunchesUntilPrompt) {
                // minDaysUntilPrompt is a long, so the product is computed in long without int
                // overflow; 3 days adds 259,200,000 ms.
                if (System.currentTimeMillis() >= date_firstLaunch +
                    (minDaysUntilPrompt * 24 * 60 * 60 * 1000)) {
                    showDialog();
                }
            }
            // Commits even when no dialog is shown, so the launch count and first date are always
            // saved.
            editor.commit();
        }
    }

    private void showDialog() {
        RateAppPromptDialogFragment newDialog = new RateAppPromptDialogFragment();
        newDialog.show(hostActivity.getSupportFragmentManager(), "RateAppPromptDialogFragment");
    }

    public void onClick(DialogFragment dialog, RateAppPromptDialogFragment.SelectedOption op) {

        SharedPreferences.Editor editor = preferences.edit();

        switch (op) {
            case RATE:
                // Rate the app
                Uri uri = Uri.parse("market://details?id=" + hostActivity.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // Checks that some activity can handle the market URI before starting it; only
                // this path sets the flag that stops further prompts.
                if (hostActivity.getPackageManager().queryIntentActivities(goToMarket, 0).size() > 0) {
                    hostActivity.startActivity(goToMarket);
                    editor.putBoolean("dont_show_again", true);
                } else {
                    Log.d(TAG, "Could not open Google Play to review the app");
                    // Backup method for opening the Google Play site for the
                    // app:
                    uri = Uri.parse("http://play.google.com/store/apps/details?id=" + hostActivity.getPackageName());
                    goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // The web fallback leaves the flag unset, so the prompt can appear again
                    // later.
                    hostActivity.startActivity(goToMarket);
                }
                break;

            case REMIND:
                // Remind me later
                editor.putLong("date_first_launch", System.currentTimeMillis());
                // Restarts both thresholds from this moment: day counting starts now and the count
                // starts at 0.
                editor.putLong("launch_count", 0);
                break;

            case NO_THANKS:
                // Do not show again
                editor.putBoolean("dont_show_again", true);
                break;

            case TWITTER:
                // Follow on Twitter
                socialEngagement.followOnTwitter(hostActivity);
                break;

            case FACEBOOK:
                // Like on Facebook
                socialEngagement.likeOnFacebook(hostActivity);
                break;
        }
        // Saves the preferences before the dialog is dismissed.
        editor.commit();

        dialog.dismiss();
    }

}
