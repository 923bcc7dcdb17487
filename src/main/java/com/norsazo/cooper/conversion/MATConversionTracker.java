/*
 * Reports app sessions to the MobileAppTracker SDK behind the ConversionTracker interface.
 * trackActivityOnCreate initialises the SDK with the advertiser ID and conversion key, keeps its
 * singleton and passes the activity for referral sources. trackActivityOnResume calls
 * measureSession on that stored instance, so it needs trackActivityOnCreate to have run first.
 */
package com.norsazo.cooper.conversion;

import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Activity;

import com.norsazo.cooper.ConversionTracker;
import com.mobileapptracker.MobileAppTracker;

import java.util.concurrent.Executor;

public class MATConversionTracker implements ConversionTracker {

    private final Executor networkExecuter;

    private final boolean isExistingUser;
    private final String advertiserID;
    private final String conversionKey;

    /**
     * Null until trackActivityOnCreate assigns the SDK singleton; trackActivityOnResume
     * dereferences it without a check.
     */
    private MobileAppTracker mobileAppTracker;

    public MATConversionTracker(Executor networkExecuter, boolean isExistingUser, String advertiserID, String conversionKey) {
        this.networkExecuter = checkNotNull(networkExecuter);
        this.isExistingUser = isExistingUser;
        this.advertiserID = checkNotNull(advertiserID);
        this.conversionKey = checkNotNull(conversionKey);
    }

    @Override
    public void trackActivityOnCreate(Activity activity) {
        MobileAppTracker.init(activity.getApplicationContext(), advertiserID, conversionKey);
        mobileAppTracker = MobileAppTracker.getInstance();

        mobileAppTracker.setReferralSources(activity);
        // The flag is only ever set to true here; a false value leaves the SDK's own setting
        // unchanged.
        if (isExistingUser) {
            mobileAppTracker.setExistingUser(true);
        }
    }

    @Override
    public void trackActivityOnResume(Activity activity) {
        mobileAppTracker.measureSession();
    }

    private static void ignoreException(Exception e) {
        // do nothing
    }
}
