/*
 * Checks device capabilities: whether there is a camera and whether shared storage is mounted.
 */
package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

public final class HardwareUtils {

    private HardwareUtils() {
    }

    public static boolean hasCameraHardware(Context context) {
        // FEATURE_CAMERA_ANY is true for any camera, whether front, back or external.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * True when shared storage is mounted for reading and writing.
     */
    public static boolean hasMountedExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
