/*
 * Reports each created activity as an install to InstallTracker through the application context;
 * resuming an activity reports nothing.
 */
package com.norsazo.cooper.conversion;

import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Activity;

import com.norsazo.cooper.ConversionTracker;
import com.installtracker.InstallTracker;

/**
 * Reports the app's install and starts to InstallTracker under the configured app key.
 */
public class InstallTrackerConversionTracker implements ConversionTracker {

    private final String appKey;

    public InstallTrackerConversionTracker(String appKey) {
        this.appKey = checkNotNull(appKey);
    }

    @Override
    public void trackActivityOnCreate(Activity activity) {
        // The application context is passed rather than the activity, so the tracker holds nothing
        // tied to this activity's lifetime.
        InstallTracker.trackInstall(activity.getApplicationContext(), appKey);
    }

    @Override
    public void trackActivityOnResume(Activity activity) {
    }
}
