/*
 * Tests barcode scanning with native graphics, so bitmaps are really drawn and compressed. picture
 * draws an EAN-13 barcode with ZXing onto a white bitmap and saves it as a JPEG; scan hands such a
 * picture to a new CaptureActivity as its photo result and returns the alert's message. The first
 * test follows the chain from the products tab through CaptureActivity, PhotoAcquirerActivity and
 * the camera intent, passing each result back by hand, to the product details; the second covers a
 * blank picture and an unknown barcode.
 */
package com.norsazo.cooper.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norsazo.cooper.HomeActivity;
import com.norsazo.cooper.HomeScreen;
import com.norsazo.cooper.R;
import com.norsazo.cooper.infrastructure.PhotoAcquirerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.io.OutputStream;

/** Scanning a barcode: from the products tab to the product, and what the screen says when it finds nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    /** A picture as the camera would take it: the barcode of the number, or a blank page (null). */
    static Uri picture(String ean13) throws Exception {
        // The 500 by 200 barcode drawn at offset 50 on a 600 by 300 canvas leaves 50 white pixels
        // on every side.
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (ean13 != null) {
            BitMatrix bars = new EAN13Writer().encode(ean13, BarcodeFormat.EAN_13, 500, 200);
            for (int x = 0; x < bars.getWidth(); x++) {
                for (int y = 0; y < bars.getHeight(); y++) {
                    // Each set cell of the matrix becomes one black pixel.
                    if (bars.get(x, y)) {
                        bitmap.setPixel(50 + x, 50 + y, Color.BLACK);
                    }
                }
            }
        }
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (OutputStream out = new FileOutputStream(file)) {
            // Saved as a JPEG at quality 90, so the scanner reads a compressed image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** Scans the picture and returns the message the screen shows; the screen then cancels. */
    private static String scan(Uri picture) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity capture = Robolectric.buildActivity(CaptureActivity.class,
                new Intent(app, CaptureActivity.class).putExtra("SCAN_MODE", "PRODUCT_MODE")).setup().get();
        // CaptureActivity asks for a photo as soon as it is set up; the request must go to
        // PhotoAcquirerActivity, and the picture comes back under the PHOTO_URI extra without
        // running that activity.
        ShadowActivity.IntentForResult camera = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(PhotoAcquirerActivity.class.getName(), camera.intent.getComponent().getClassName());
        shadowOf(capture).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.norsazo.cooper.PHOTO_URI", picture));
        // Decoding ends with an alert in both cases here, so the wait is for any dialog.
        HomeScreen.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        HomeScreen.idleUntil(capture::isFinishing);
        // Dismissing the alert finishes the screen with a cancelled result; the reset clears the
        // latest dialog so the next scan waits for its own.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        ShadowDialog.reset();
        return message;
    }

    @Test
    public void scansAProductsBarcodeFromTheProductsTabToItsDetails() throws Exception {
        // a device's storage: mounted, its public pictures folder inside it
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        HomeActivity home = HomeScreen.start();
        HomeScreen.openTab(home, R.string.title_tab_products_bar);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        home.findViewById(R.id.scan_product_button).performClick();

        // Robolectric records started activities without running them, so each step's intent is
        // launched by hand and each result handed back to its caller below.
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        Activity capture = HomeScreen.launch(scan.intent).get();
        ShadowActivity.IntentForResult photo = shadowOf(capture).getNextStartedActivityForResult();
        Activity photoAcquirer = HomeScreen.launch(photo.intent).get();
        // the camera takes a picture of the barcode of P100 (Matt Emulsion Plus)
        ShadowActivity.IntentForResult camera = shadowOf(photoAcquirer).getNextStartedActivityForResult();
        // The camera would write to this URI; the test instead copies the barcode picture to the
        // matching file under the public pictures folder.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // the app's file, shared as photos/<name>
        File photoFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "NorsaZo/" + output.getLastPathSegment());
        Files.copy(new File(picture("5010212500026").getPath()).toPath(), photoFile.toPath());
        shadowOf(photoAcquirer).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The photo result goes on to CaptureActivity, which decodes it and finishes; the wait
        // holds until then.
        shadowOf(capture).receiveResult(photo.intent, shadowOf(photoAcquirer).getResultCode(), shadowOf(photoAcquirer).getResultIntent());
        HomeScreen.idleUntil(capture::isFinishing);
        // CaptureActivity's result goes back to the home screen, which shows the product's details
        // once the looper idles.
        shadowOf(home).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        Fragment details = home.getSupportFragmentManager().findFragmentById(R.id.home_content);
        assertEquals("Matt Emulsion Plus", ((TextView) details.getView().findViewById(R.id.productName)).getText().toString());
    }

    @Test
    public void tellsWhenThePictureHasNoBarcodeOrTheBarcodeNoProduct() throws Exception {
        assertEquals("No barcode could be read in the picture.", scan(picture(null)));
        // no product data is loaded here: the barcode is read but has no product
        assertTrue(scan(picture("5010212500019")).contains("5010212500019"));
    }
}
