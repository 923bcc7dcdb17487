/*
 * Tests picking a colour from a photo, by camera and by gallery, using a generated 200 by 100 PNG
 * whose left half and right half are two flat colours. Each flow starts the photo acquirer, feeds
 * it a faked camera or gallery result and forwards the acquirer's result by hand. It then touches
 * the shown photo through touch() and reads the colour ids of the chips that appear. Graphics run
 * in native mode, so the bitmap's pixels are really drawn and compressed.
 */
package com.norsazo.cooper.colour;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.Extras;
import com.norsazo.cooper.colour.chooser.ChooseColourSectionActions;
import com.norsazo.cooper.infrastructure.PhotoAcquirerActivity;
import com.norsazo.cooper.views.PaintColourView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColourFromPhotoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aDeviceWithACamera() {
        // Before each test the device has a camera feature, mounted external storage and all three
        // permissions, so each test denies only what it wants to be asked for.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the shared folders (Pictures...) are in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** A photo whose left half is poppy red and right half lagoon blue. */
    private static byte[] photo() {
        // Drawn in two passes: the first drawColor fills all 200 by 100 pixels, then the clip
        // limits the second to x from 100 to 200, the right half.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(198, 40, 40));
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.rgb(28, 128, 150));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the two colours reach the app unchanged, and the quality argument
        // has no effect on it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void takesAPhotoAndOpensTheColourNearestToTheTouchedPoint() throws Exception {
        HomeActivity home = ColourJourney.coloursTab();
        ColourJourney.click(ColourJourney.chooserRow(home, ChooseColourSectionActions.class).findViewById(R.id.pick_colour_button));
        PhotoSourceFragment source = ColourJourney.current(home);
        // storage was allowed before, so only the camera is asked for
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ColourJourney.click(source.getView().findViewById(R.id.button_photo_from_camera));
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted first and the result is then delivered by hand, because
        // Robolectric does not answer a permission request itself.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult acquiring = shadowOf(home).getNextStartedActivityForResult();
        // The acquirer is built from the class named in the started intent, with that same intent,
        // and set up so that it starts the camera.
        Activity acquirer = Robolectric.buildActivity(Class.forName(acquiring.intent.getComponent().getClassName())
                .asSubclass(Activity.class), acquiring.intent).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(acquirer).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // the camera writes the photo where the app asked it to
        File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NorsaZo"),
                output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(photo());
        }
        // The camera result is sent with no data intent, because the photo is already at the
        // output location.
        shadowOf(acquirer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(acquirer.isFinishing());
        assertEquals(java.util.Set.of(file.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        // The acquirer's result is forwarded to home by hand, under the intent home started it
        // with.
        shadowOf(home).receiveResult(acquiring.intent, shadowOf(acquirer).getResultCode(), shadowOf(acquirer).getResultIntent());

        ColourFromPhotoFragment fromPhoto = ColourJourney.current(home);
        ImageView photo = fromPhoto.getView().findViewById(R.id.photo);
        ColourJourney.waitFor(() -> photo.getDrawable() != null);
        // A quarter of the width falls in the left half, whose nearest colour is 109; the title
        // after the chip tap confirms it is Poppy.
        List<Integer> nearest = touch(fromPhoto, photo, 0.25f);
        assertEquals(109, (int) nearest.get(0));

        ViewGroup chips = fromPhoto.getView().findViewById(R.id.colour_menu_buttons);
        ColourJourney.click(chips.getChildAt(0));
        assertEquals("Poppy", home.getTitle().toString());
    }

    @Test
    public void aGalleryPhotoIsCopiedAndEachTouchedPointGetsItsNearestColoursOneOfWhichIsHandedBack() throws Exception {
        HomeScreen.installContentProviders();
        Activity acquirer = HomeScreen.launch(PhotoAcquirerActivity.getIntent(app, PhotoAcquirerActivity.PhotoSource.GALLERY)).get();
        ShadowActivity.IntentForResult gallery = shadowOf(acquirer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves the PNG bytes for the picked URI when the acquirer reads it.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo()));
        shadowOf(acquirer).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Uri copy = PhotoAcquirerActivity.photoUriFromResult(shadowOf(acquirer).getResultIntent());
        // The picked photo is copied into the app's cache directory under a fixed name, and the
        // result points at that copy.
        assertEquals(new File(app.getCacheDir(), "user_selected_photo.jpg").getPath(), copy.getPath());

        ColourFromPhotoActivity picking = (ColourFromPhotoActivity) HomeScreen.launch(
                ColourFromPhotoActivity.createIntent(app, copy).setAction("com.norsazo.actions.CHOOSE_COLOUR")).get();
        ColourFromPhotoFragment fromPhoto = ColourJourney.current(picking, R.id.fragment_frame);
        ImageView photo = fromPhoto.getView().findViewById(R.id.photo);
        ColourJourney.waitFor(() -> photo.getDrawable() != null);
        // Each point gives four colours with the nearest first: the left half at 0.25 gives 109
        // first, and the right half at 0.75 gives 110 first.
        assertEquals(List.of(109, 115, 119, 113), touch(fromPhoto, photo, 0.25f));
        assertEquals(List.of(110, 118, 112, 111), touch(fromPhoto, photo, 0.75f));
        // a touch beside the photo keeps the last point's colours
        assertEquals(List.of(110, 118, 112, 111), touch(fromPhoto, photo, 1.5f));

        ViewGroup chips = fromPhoto.getView().findViewById(R.id.colour_menu_buttons);
        // The second chip, 118, is handed back as the result and also becomes the most recent
        // colour.
        ColourJourney.click(chips.getChildAt(1));
        assertTrue(picking.isFinishing());
        assertEquals(118, Extras.colourIdFromResult(shadowOf(picking).getResultIntent()));
        assertEquals(118, fromPhoto.savedItemsRepo.getRecentColoursSortedByDate().get(0).getId());
    }

    /** Touches the photo at the fraction of its width, on its middle line; the chips' colour ids. */
    static List<Integer> touch(ColourFromPhotoFragment fromPhoto, ImageView photo, float fractionOfWidth) {
        int width = photo.getDrawable().getIntrinsicWidth();
        int height = photo.getDrawable().getIntrinsicHeight();
        // Assumes the drawable is centred and unscaled in the view. For a view 1000 wide and a
        // drawable 200 wide the offset is 400, and 0.25 gives x = 400 + 50 = 450. The offset uses
        // integer division, which drops half a pixel when the difference is odd.
        float x = (photo.getWidth() - width) / 2 + fractionOfWidth * width;
        // the point sampled is 25 pixels above the finger
        float y = (photo.getHeight() - height) / 2 + height / 2f + 25;
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        ViewGroup chips = fromPhoto.getView().findViewById(R.id.colour_menu_buttons);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            ids.add(((PaintColourView) chips.getChildAt(i)).getColour().getId());
        }
        return ids;
    }
}
