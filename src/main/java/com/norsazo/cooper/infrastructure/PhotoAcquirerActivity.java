package com.norsazo.cooper.infrastructure;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.norsazo.cooper.ErrorEvent;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.Files;
import com.squareup.otto.Bus;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Allows the user to acquire a photo, either by selecting from gallery or taking a new photo. The
 * photo is exposed as a Intent extra with {@link #photoUriFromResult(android.content.Intent)}
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class PhotoAcquirerActivity extends BaseActivity {

    public enum PhotoSource {
        CAMERA,
        GALLERY,
    }

    private static final String ACTION_FROM_PHOTO =
            "com.norsazo.cooper.ACTION_FROM_PHOTO";
    private static final String ACTION_FROM_GALLERY =
            "com.norsazo.cooper.ACTION_FROM_GALLERY";

    private static final String TAG = PhotoAcquirerActivity.class.getSimpleName();

    private static final int REQUEST_LOAD_GALLERY_IMAGE = 5056;
    private static final int REQUEST_LOAD_CAMERA_IMAGE = 5057;
    private static final String CAMERA_FILENAME_STATE =
            "com.norsazo.cooper.CAMERA_FILENAME_STATE";

    private PhotoSource photoSource = null;
    private String cameraOutputFilename;
    @Inject Bus bus;

    /**
     * Creates an intent to launch photo acquirer
     *
     * @param packageContext package context
     * @param photoSource    photo source
     * @return the intent
     */
    public static Intent getIntent(
            final Context packageContext,
            final PhotoSource photoSource) {
        final Intent intent =
                new Intent(packageContext, PhotoAcquirerActivity.class);

        // Each source maps to its own action string, which getPhotoSource reads back when the
        // activity starts.
        switch (photoSource) {
            case CAMERA:
                intent.setAction(ACTION_FROM_PHOTO);
                break;
            case GALLERY:
                intent.setAction(ACTION_FROM_GALLERY);
                break;
            default:
                break;
        }
        return intent;
    }

    /**
     * Get photo URI from result intent (opposite to getIntent)
     *
     * @param data result from activity
     * @return photo URI
     */
    public static Uri photoUriFromResult(final Intent data) {
        // Same extra key as written in finishWithResultFromPhotoUri; both must change together.
        return data.getParcelableExtra("com.norsazo.cooper.PHOTO_URI");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera writes to a file named before launch; the activity may be destroyed while the
        // camera runs, so the path must survive in the bundle for onActivityResult to find the
        // photo.
        outState.putString(CAMERA_FILENAME_STATE, cameraOutputFilename);
    }

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh start launches the picker or camera; after recreation the external activity
        // is already running and its result arrives in onActivityResult, so only the camera path
        // is restored here.
        if (savedInstanceState == null) {
            acquirePhoto();
        } else {
            cameraOutputFilename = savedInstanceState.getString(CAMERA_FILENAME_STATE);
        }
    }

    /**
     * Retrieves the source for the photo from the intent.
     *
     * @return photo source
     */
    private PhotoSource getPhotoSource() {
        // Resolved lazily from the intent action and cached; stays null if the action matches
        // neither constant, and switching on null then throws.
        if (photoSource == null) {
            if (ACTION_FROM_PHOTO.equals(getIntent().getAction())) {
                photoSource = PhotoSource.CAMERA;
            } else if (ACTION_FROM_GALLERY.equals(getIntent().getAction())) {
                photoSource = PhotoSource.GALLERY;
            }
        }

        return photoSource;
    }

    /**
     * Acquire the photo that was asked to be acquired.
     */
    private void acquirePhoto() {
        switch (getPhotoSource()) {
            case CAMERA:
                takePhoto();
                break;
            case GALLERY:
                chooseFromGallery();
                break;
            default:
                break;
        }
    }

    /**
     * Acquires a photo using the camera.
     */
    private void takePhoto() {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File photoOutputFile = getCameraOutputFile();
        // No file means no camera launch: an error event is posted and the activity stays open
        // without a result.
        if (photoOutputFile == null) {
            bus.post(new ErrorEvent(this,
                    getString(R.string.alert_message_photo_file_not_created)));
            return;
        }

        // Stored before launching so onActivityResult can turn it into the result URI.
        cameraOutputFilename = photoOutputFile.getPath();
        // The camera app gets a content URI from the FileProvider whose authority is the package
        // name, plus read and write grants, instead of a raw file path.
        Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
                getApplicationContext().getPackageName(), photoOutputFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        startActivityForResult(cameraIntent, REQUEST_LOAD_CAMERA_IMAGE);
    }

    /**
     * Acquires a photo using the image browser.
     */
    private void chooseFromGallery() {
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(galleryIntent, REQUEST_LOAD_GALLERY_IMAGE);
    }

    /**
     * Get the filename for the camera to save the photo to.
     *
     * @return The filename or null if not available
     */
    @Nullable
    private File getCameraOutputFile() {
        if (!HardwareUtils.hasMountedExternalStorage()) {
            Log.d(TAG, "The external storage was not mounted");
            return null;
        }

        // Photos go to a public Pictures subfolder so they stay in the gallery after the app is
        // removed.
        File photoStorageDirectory = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "NorsaZo");

        if (!photoStorageDirectory.exists() && !photoStorageDirectory.mkdirs()) {
            Log.d(TAG, "Failed to create directory");
            return null;
        }

        // Second-resolution timestamp, e.g. IMG_20240101_093005.jpg; two captures within one
        // second would share a name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String cameraFileName = photoStorageDirectory.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg";

        return new File(cameraFileName);
    }

    @Override
    protected void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes other than OK and CANCELED leave the activity open with nothing set.
        if (resultCode == RESULT_OK) {
            Uri photoUri = getSelectedImageUri(data);
            if (photoUri == null) {
                setResult(RESULT_CANCELED, null);
                finish();
                return;
            }
            finishWithResultFromPhotoUri(this, photoUri);
        } else if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Retrieves the URI of the image selected by the user.
     *
     * @param data the user selection data.
     * @return the URI of the photo acquired.
     */
    private Uri getSelectedImageUri(
            final Intent data) {
        switch (getPhotoSource()) {
            case CAMERA: {
                // Fire-and-forget scan so the new photo is indexed by the media store; the
                // returned URI does not wait for it.
                MediaScannerConnection.scanFile(
                        getApplicationContext(),
                        new String[] { cameraOutputFilename },
                        null,
                        null);
                return Uri.fromFile(new File(cameraOutputFilename));
            }
            case GALLERY: {
                // The gallery image is copied to one fixed cache file, so each selection
                // overwrites the last.
                File photoOutput = new File(getCacheDir(), "user_selected_photo.jpg");
                if (photoOutput.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    photoOutput.delete();
                }
                // A failed copy is logged, any partial file is removed and no URI is returned.
                try {
                    copyGalleryImage(data.getData(), photoOutput);
                } catch (final IOException e) {
                    Log.e(TAG, "Failed to copy selected gallery photo", e);
                    //noinspection ResultOfMethodCallIgnored
                    photoOutput.delete();
                    return null;
                }
                Uri photoUri = Uri.fromFile(photoOutput);
                // The file path never changes, so Picasso's cached image for it must be dropped or
                // the previous selection would show.
                Picasso.get().invalidate(photoUri);
                return photoUri;
            }
            default:
                return null;
        }
    }

    /**
     * Streams the content URI into the file through Guava, which opens and closes both streams.
     */
    private void copyGalleryImage(final Uri photoUri, final File photoOutput) throws IOException {
        final ByteSink output = Files.asByteSink(photoOutput);
        final ByteSource input = new ContentResolverByteSource(
                this.getContentResolver(),
                photoUri);
        input.copyTo(output);
    }

    /**
     * Adapts a ContentResolver URI to a Guava ByteSource; each openStream call opens a new stream.
     */
    private static final class ContentResolverByteSource extends ByteSource {

        private final ContentResolver contentResolver;
        private final Uri uri;

        private ContentResolverByteSource(ContentResolver resolver, Uri u) {
            contentResolver = Preconditions.checkNotNull(resolver);
            uri = Preconditions.checkNotNull(u);
        }

        @Override
        public InputStream openStream() throws IOException {
            return contentResolver.openInputStream(uri);
        }

        @Override
        public String toString() {
            return "ContentResolverByteSource(" + uri + ")";
        }
    }

    /**
     * Finishes the activity with the supplied photo URI
     * as a parameter of the result.
     *
     * @param activity the activity to finish.
     * @param photoUri the photo URI to insert into the activity result.
     */
    private void finishWithResultFromPhotoUri(
            final Activity activity,
            final Uri photoUri) {
        final Intent photoIntent = new Intent();
        photoIntent.putExtra("com.norsazo.cooper.PHOTO_URI", photoUri);

        activity.setResult(Activity.RESULT_OK, photoIntent);
        activity.finish();
    }

    @Override
    public String getAnalyticsName() {
        // Null analytics name, so this screen reports no name.
        return null;
    }
}
