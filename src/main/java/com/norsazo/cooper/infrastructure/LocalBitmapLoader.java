package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images bundled in the assets: their address for Picasso, their size and whether they exist.
 */
public final class LocalBitmapLoader {

    private static final String ASSET_URI_PREFIX = "file:///android_asset/";

    private LocalBitmapLoader() {
    }

    public static Uri getUriForBitmapFromAssets(Context context, String path) {
        // The path is relative to the assets root, with no leading slash.
        return Uri.parse(ASSET_URI_PREFIX + path);
    }

    /**
     * {width, height} read from the image's header alone; {0, 0} when it is missing or unreadable.
     */
    public static int[] getBitmapDimensionsFromAssets(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is used.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getAssets().open(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return new int[] {0, 0};
        }
        // outWidth and outHeight are -1 when the header can't be decoded, and these are clamped to
        // 0.
        return new int[] {Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    public static boolean doesBitmapExistInAssets(Context context, String path) {
        // Opening the asset is the whole check, and the stream is closed at once.
        try (InputStream in = context.getAssets().open(path)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
