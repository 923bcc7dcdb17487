/*
 * Stand-in for InstallTracker, an app-install (ad-conversion) tracking library that no registry
 * serves. A plain stand-in with the member InstallTrackerConversionTracker calls: it notes the
 * first report for each app key and reports nothing anywhere.
 */
package com.installtracker;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class InstallTracker {

    private static final Set<String> installsTracked = new HashSet<>();

    private InstallTracker() {
    }

    public static synchronized void trackInstall(Context context, String appKey) {
        installsTracked.add(appKey);
    }
}
