package com.norsazo.cooper.connect;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.norsazo.cooper.R;

/**
 * The app's settings (res/xml/application_settings.xml), kept in the default shared preferences.
 */
public class ApplicationSettingsActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource on PreferenceActivity is deprecated. Values are saved to the
     * default shared preferences.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.application_settings);
    }
}
