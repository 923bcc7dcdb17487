package com.norsazo.cooper.infrastructure;

import android.app.Activity;
import android.content.SharedPreferences;

import com.norsazo.cooper.R;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * The notice that screen colours only approximate the paint: shown by itself once, the first time
 * a colour is opened, and again whenever the user asks for it.
 */
public class ColourReproductionWarning {

    static final String SHOWN_KEY = "ColourReproductionWarningShown";

    private final SharedPreferences preferences;

    @Inject
    public ColourReproductionWarning(@Named("Default") SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void displayWarningIfNeeded(Activity activity) {
        if (!preferences.getBoolean(SHOWN_KEY, false)) {
            // The flag is saved before the dialog shows, so the warning counts as shown even if it
            // is dismissed at once or the activity ends.
            preferences.edit().putBoolean(SHOWN_KEY, true).apply();
            displayWarning(activity);
        }
    }

    public void displayWarning(Activity activity) {
        // A title row with the info icon before the title and a single OK button that only closes
        // the dialog.
        AlertDialogs.newCustomTitleBuilder(activity,
                activity.getString(R.string.title_colour_reproduction_warning), android.R.drawable.ic_dialog_info)
                .setMessage(R.string.message_colour_reproduction_warning)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
