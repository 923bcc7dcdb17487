package com.norsazo.cooper.infrastructure;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions each job needs, and which of them the user has not granted yet.
 */
public final class PermissionUtils {

    /**
     * Only static helpers; never instantiated.
     */
    private PermissionUtils() {
    }

    /**
     * The camera, and the shared storage its photos are written to.
     */
    public static String[] requiredCameraPermissions() {
        return new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Picking from the gallery only reads shared storage.
     */
    public static String[] requiredGalleryPermissions() {
        return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * PDFs are saved to the shared Downloads folder.
     */
    public static String[] requiredPdfPermissions() {
        return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        // ContextCompat gives the same check on every API level; permissions granted at install
        // count as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permissions not granted yet, in the order given.
     */
    public static List<String> filterPermissionsNotGranted(Context context, String[] permissions) {
        // Empty when everything is granted, so the caller can skip asking.
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                notGranted.add(permission);
            }
        }
        return notGranted;
    }
}
