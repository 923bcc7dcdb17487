package com.norsazo.cooper;

import android.app.Activity;

/**
 * Reports the app's start to an ad-conversion tracking service; the splash screen calls each
 * configured tracker from its onCreate and onResume.
 */
public interface ConversionTracker {

    void trackActivityOnCreate(Activity activity);

    /**
     * Called on every resume of the splash screen, not only the first.
     */
    void trackActivityOnResume(Activity activity);
}
