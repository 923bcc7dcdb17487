/*
 * Stand-in for com.mobileapptracker.MobileAppTracker, an ad-conversion tracking service that can't
 * be had here. A plain stand-in with the members MATConversionTracker calls: it keeps what it is
 * told and reports nothing anywhere.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public final class MobileAppTracker {

    private static MobileAppTracker instance;

    private final String advertiserId;
    private boolean existingUser;
    private int sessions;

    private MobileAppTracker(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public static synchronized void init(Context context, String advertiserId, String conversionKey) {
        instance = new MobileAppTracker(advertiserId);
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void setExistingUser(boolean existingUser) {
        this.existingUser = existingUser;
    }

    public void measureSession() {
        sessions++;
    }
}
