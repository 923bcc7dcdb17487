/*
 * Lets the user pick a photo from the camera or the gallery and hands the resulting image to a
 * colour-from-photo screen. A button tap first checks the runtime permissions that source needs.
 * If any are missing it requests them with a source-specific request code, and the permission
 * callback calls the same method again once they are granted. With permissions in place it starts
 * PhotoAcquirerActivity for a result. A successful result becomes a ColourFromPhotoFragment, which
 * inherits this fragment's colour-picking mode.
 */
package com.norsazo.cooper.colour;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.norsazo.cooper.PermissionRequestCodes;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseFragment;
import com.norsazo.cooper.base.ColourPicking;
import com.norsazo.cooper.infrastructure.HardwareUtils;
import com.norsazo.cooper.infrastructure.PermissionUtils;
import com.norsazo.cooper.infrastructure.PhotoAcquirerActivity;
import com.norsazo.cooper.infrastructure.PhotoAcquirerActivity.PhotoSource;

import java.util.ArrayList;
import java.util.List;

public class PhotoSourceFragment extends BaseFragment
        implements ColourPicking.ColourPickingReceiver {

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_photo_source);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_source, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button photoFromCamera = view.findViewById(R.id.button_photo_from_camera);
        photoFromCamera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { firePhotoAcquireIntent(PhotoSource.CAMERA); }
        });

        Button photoFromGallery = view.findViewById(R.id.button_photo_from_gallery);
        photoFromGallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { firePhotoAcquireIntent(PhotoSource.GALLERY); }
        });

        // The camera button is hidden when either check fails, but the gallery button always
        // stays, so the screen keeps at least one source.
        if (!HardwareUtils.hasCameraHardware(getActivity().getApplicationContext()) ||
                !HardwareUtils.hasMountedExternalStorage()) {
            photoFromCamera.setVisibility(View.GONE);
        }
    }

    /**
     * Each enum case overwrites the empty list and zero request code, and the chosen code tells
     * onRequestPermissionsResult which source to retry.
     */
    private void firePhotoAcquireIntent(PhotoSource source) {
        List<String> missingPermissions = new ArrayList<>();
        int requestCode = 0;

        switch (source) {
            case CAMERA:
                missingPermissions = PermissionUtils.filterPermissionsNotGranted(getContext(), PermissionUtils.requiredCameraPermissions());
                requestCode = REQUEST_CAMERA_PERMISSIONS;
                break;
            case GALLERY:
                missingPermissions = PermissionUtils.filterPermissionsNotGranted(getContext(), PermissionUtils.requiredGalleryPermissions());
                requestCode = REQUEST_GALLERY_PERMISSIONS;
                break;
        }

        // The photo activity starts only when nothing is missing; otherwise this call just raises
        // the permission dialog and returns.
        if (!missingPermissions.isEmpty()) {
            requestPermissions(missingPermissions.toArray(new String[0]), requestCode);
        } else {
            startActivityForResult(PhotoAcquirerActivity.getIntent(getActivity(), source), REQUEST_ACQUIRE_PHOTO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.d("PERMISSION", "Got permission result with requestCode " + requestCode);

        switch(requestCode) {
            case REQUEST_CAMERA_PERMISSIONS:
                // Camera needs every requested grant: all results must be granted
                // before retrying, and a partial or cancelled result (empty array) does nothing.
                boolean allGranted = grantResults.length > 0;
                for (int result : grantResults) {
                    allGranted &= result == PackageManager.PERMISSION_GRANTED;
                }
                if (allGranted) {
                    firePhotoAcquireIntent(PhotoSource.CAMERA);
                }
                break;
            // Only the first result is checked; with results [GRANTED, DENIED] this still retries,
            // and the re-check in firePhotoAcquireIntent then requests the still-missing
            // permission again.
            case REQUEST_GALLERY_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    firePhotoAcquireIntent(PhotoSource.GALLERY);
                }
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as a cancelled pick, is ignored and the user stays on this
        // screen.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ACQUIRE_PHOTO:
                    ColourFromPhotoFragment fragment = new ColourFromPhotoFragment();
                    fragment.setArguments(ColourFromPhotoFragment.createArgsBundle(PhotoAcquirerActivity.photoUriFromResult(data)));
                    // Passes the colour-picking mode on so the photo screen also returns a chosen
                    // colour instead of finishing normally.
                    if (ColourPicking.shouldProvideColourResult(this)) {
                        ColourPicking.setFragmentShouldProvideColourResult(fragment);
                    }
                    listener.transitionToFragment(fragment);
                    break;
            }
        }
    }

    @Override
    public void receivedPickedColourId(int colourId) {
        ColourPicking.onFragmentFinishedWithColourId(this, colourId);
    }

    @Override
    public String getAnalyticsName() {
        return "ColourFromPhoto";
    }

    /**
     * Request code for the photo activity; the permission codes come from PermissionRequestCodes.
     */
    private static final int REQUEST_ACQUIRE_PHOTO = 1234;
    private static final int REQUEST_GALLERY_PERMISSIONS = PermissionRequestCodes.COLOUR_PICKER_REQUEST_GALLERY;
    private static final int REQUEST_CAMERA_PERMISSIONS = PermissionRequestCodes.COLOUR_PICKER_REQUEST_CAMERA;

}
