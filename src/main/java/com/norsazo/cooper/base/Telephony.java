package com.norsazo.cooper.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

public final class Telephony {

    private Telephony() {
    }

    /**
     * True on a device with telephony whose phone type is not "none" (e.g. not a Wi-Fi tablet).
     */
    public static boolean deviceCanMakePhoneCalls(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The service may be missing and come back null; that counts as unable to call.
        return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Opens the dialler with the number filled in; the user places the call.
     */
    public static Intent getDialIntent(String phoneNumber) {
        // Spaces around the number are dropped, and fromParts encodes it, so characters such as #
        // stay part of the number. A null number throws.
        return new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber.trim(), null));
    }
}
