package com.norsazo.cooper.conversion;

import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Activity;

import com.norsazo.cooper.ConversionTracker;
import com.facebook.appevents.AppEventsLogger;

/**
 * Reports each start of the app to Facebook's app events as an activation of the configured app.
 */
public class FacebookConversionTracker implements ConversionTracker {

    private final String applicationId;

    public FacebookConversionTracker(String applicationId) {
        // Fails at construction when there is no app id, rather than at the first report.
        this.applicationId = checkNotNull(applicationId);
    }

    /**
     * Nothing is reported on create; resume follows create, so the first start is still reported.
     */
    @Override
    public void trackActivityOnCreate(Activity activity) {
    }

    @Override
    public void trackActivityOnResume(Activity activity) {
        // Runs on every resume, so each return to an activity counts. The application, not the
        // activity, is passed.
        AppEventsLogger.activateApp(activity.getApplication(), applicationId);
    }
}
