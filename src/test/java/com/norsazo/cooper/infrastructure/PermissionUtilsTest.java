/*
 * Checks that PermissionUtils.filterPermissionsNotGranted returns only the permissions not yet
 * granted, in the order given, as they are granted one at a time.
 */
package com.norsazo.cooper.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void onlyThePermissionsNotGrantedAreLeftToRequest() {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing is granted yet, so both camera permissions come back in order: CAMERA, then
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PermissionUtils.filterPermissionsNotGranted(app, PermissionUtils.requiredCameraPermissions()));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PermissionUtils.filterPermissionsNotGranted(app, PermissionUtils.requiredCameraPermissions()));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both permissions are granted now and the PDF list leaves nothing, so each PDF permission
        // is one of these two.
        assertEquals(List.of(), PermissionUtils.filterPermissionsNotGranted(app, PermissionUtils.requiredPdfPermissions()));
    }
}
