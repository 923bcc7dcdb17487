/*
 * Stand-in for com.facebook.appevents.AppEventsLogger, Facebook's app-events (ad-conversion)
 * service. The served SDK can't be called with the app id alone that the configuration holds, and
 * an ad service isn't rebuilt here: a plain stand-in with the member FacebookConversionTracker
 * calls, which keeps the activations it is told of and reports nothing anywhere.
 */
package com.facebook.appevents;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public final class AppEventsLogger {

    private static final List<String> activations = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Application application, String applicationId) {
        // Only recorded here; the SDK reports an activation.
        activations.add(applicationId);
    }
}
