package com.norsazo.cooper.barcode;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norsazo.cooper.R;
import com.norsazo.cooper.barcode.common.AsyncTaskExecInterface;
import com.norsazo.cooper.barcode.common.HoneycombAsyncTaskExecInterface;
import com.norsazo.cooper.base.BaseActivity;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.norsazo.cooper.infrastructure.PhotoAcquirerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.inject.Inject;

/**
 * Scans a product's barcode: takes a picture with the camera (through PhotoAcquirerActivity, as
 * the other photo screens do), reads the barcode in it and finds its product. Answers RESULT_OK
 * with the product code in "com.norsazo.cooper.PRODUCT_CODE"; when no barcode or no product is
 * found it tells the user and answers RESULT_CANCELED. In "PRODUCT_MODE" (extra "SCAN_MODE") only
 * the retail product formats are read.
 */
public class CaptureActivity extends BaseActivity implements ProductBarcodeService.ResultHandler {

    private static final int REQUEST_PHOTO = 4321;
    /** Pictures are read at no more than this many pixels a side. */
    private static final int MAX_DECODE_SIZE = 2048;

    @Inject ProductBarcodeService productBarcodeService;

    private final AsyncTaskExecInterface taskExec = new HoneycombAsyncTaskExecInterface();

    private static final String KEY_PENDING_PHOTO = "pendingPhotoUri";
    private DecodeTask decodeTask;
    private Uri pendingPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_capture);
        // After recreation the camera is already running and its picture comes back here.
        if (savedInstanceState == null) {
            startActivityForResult(PhotoAcquirerActivity.getIntent(this, PhotoAcquirerActivity.PhotoSource.CAMERA),
                    REQUEST_PHOTO);
        } else {
            Uri photoUri = savedInstanceState.getParcelable(KEY_PENDING_PHOTO);
            if (photoUri != null) {
                startDecode(photoUri);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_PENDING_PHOTO, pendingPhotoUri);
    }

    @Override
    protected void onDestroy() {
        if (decodeTask != null) {
            decodeTask.cancel(false);
        }
        super.onDestroy();
    }

    private void startDecode(Uri photoUri) {
        pendingPhotoUri = photoUri;
        decodeTask = new DecodeTask();
        taskExec.execute(decodeTask, photoUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO) {
            return;
        }
        if (resultCode == RESULT_OK) {
            startDecode(PhotoAcquirerActivity.photoUriFromResult(data));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Reads the barcode in the picture off the main thread; null when there is none. */
    private class DecodeTask extends AsyncTask<Uri, Void, String> {

        private final boolean productMode = "PRODUCT_MODE".equals(getIntent().getStringExtra("SCAN_MODE"));

        @Override
        protected String doInBackground(Uri... photoUris) {
            try {
                Bitmap picture = readPicture(photoUris[0]);
                if (picture == null) {
                    return null;
                }
                int width = picture.getWidth();
                int height = picture.getHeight();
                int[] pixels = new int[width * height];
                picture.getPixels(pixels, 0, width, 0, 0, width, height);
                Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                if (productMode) {
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8));
                }
                BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
                return new MultiFormatReader().decode(image, hints).getText();
            } catch (IOException | ReaderException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String barcode) {
            if (barcode == null) {
                tellNothingFound(getString(R.string.alert_message_barcode_not_read));
            } else {
                productBarcodeService.findProductCodeForBarcode(barcode, CaptureActivity.this);
            }
        }
    }

    private Bitmap readPicture(Uri photoUri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(photoUri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = getContentResolver().openInputStream(photoUri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    public void handleProductCode(String barcode, String productCode) {
        if (productCode == null) {
            tellNothingFound(getString(R.string.alert_message_barcode_no_product, barcode));
        } else {
            setResult(RESULT_OK, new Intent().putExtra("com.norsazo.cooper.PRODUCT_CODE", productCode));
            finish();
        }
    }

    @Override
    public void handleFailure(String barcode, Exception e) {
        tellNothingFound(getString(R.string.alert_message_barcode_no_product, barcode));
    }

    private void tellNothingFound(String message) {
        AlertDialogs.newCustomTitleBuilder(this, getString(R.string.title_activity_capture), android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public String getAnalyticsName() {
        return "BarcodeScanner";
    }
}
