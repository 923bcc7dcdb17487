/*
 * Builds a shareable image and the intent that sends it. The static helpers draw a view into a
 * fixed-size bitmap and stamp a logo in its bottom-right corner. The instance method writes a
 * bitmap as a PNG into the injected cache directory and wraps a FileProvider URI for it in a
 * send-chooser intent. Every share writes over the same file.
 */
package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.norsazo.cooper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

public class SharingService {

	private static final String TAG = SharingService.class.getSimpleName();

	/**
	 * One fixed name, so each share replaces the previous image file.
	 */
	private static String sharedFilename = "Shared.png";

	private final File cacheDir;

	// Fixed size of the shared image.
	private static int sharedImageHeight = 314;
	/**
	 * 560 by 314 ARGB_8888 pixels takes 560 × 314 × 4 = 703,360 bytes per bitmap.
	 */
	private static int sharedImageWidth = 560;

	@Inject
	public SharingService(@Named("ExternalCacheDir")File cacheDir){
		this.cacheDir = cacheDir;
    }

	private File getSharedFile(){
		return new File(cacheDir, sharedFilename);
	}

	// Generate a sharing bitmap with the given view drawn into it
	public static Bitmap drawViewToSharingBitmap(final Resources resources, final View view) {
		final Bitmap sharingBitmap = Bitmap.createBitmap(sharedImageWidth, sharedImageHeight, Bitmap.Config.ARGB_8888);

		// The view is drawn first so the logo drawn afterwards sits on top of it.
		drawViewToBitmap(sharingBitmap, resources, view);
		Canvas cvs = new Canvas(sharingBitmap);
		drawShareLogo(resources, cvs);
		return sharingBitmap;
	}

	// Draw the view into the bitmap
	public static void drawViewToBitmap(final Bitmap targetBitmap, final Resources resources, final View view) {
		// EXACTLY forces the view to the bitmap's size whatever its layout params, and the layout
		// at the origin makes it fill the bitmap from the top-left corner.
		view.measure(View.MeasureSpec.makeMeasureSpec(targetBitmap.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(targetBitmap.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		Canvas canvas = new Canvas(targetBitmap);
		view.draw(canvas);
	}

	// Draw the share logo onto the canvas
	public static void drawShareLogo(final Resources resources, final Canvas cvs) {
		// The array must hold at least two values, x then y, giving the logo's distance from the
		// right and bottom edges.
		final int[] shareXYInset = resources.getIntArray(R.array.shareLogoInset);
		final int shareLogoInsetX = shareXYInset[0];
		final int shareLogoInsetY = shareXYInset[1];

		Bitmap shareBitmap = BitmapFactory.decodeResource(resources, R.drawable.share_logo);
		// For example, on a 560-wide canvas a 100-wide logo with an x inset of 10 is drawn at x =
		// 560 − 100 − 10 = 450.
		cvs.drawBitmap(
				shareBitmap,
				cvs.getWidth() - shareBitmap.getWidth() - shareLogoInsetX,
				cvs.getHeight() - shareBitmap.getHeight() - shareLogoInsetY,
				new Paint()
		);
	}

	public Intent createIntentForSharing(Bitmap sharedBitmap, String sharingMessage, String sharingTitle, Context context) {
		File sharedFile = this.getSharedFile();
		try {
			final FileOutputStream fos = new FileOutputStream(sharedFile);
			try {
				// PNG is lossless, so the quality value of 100 is ignored.
				sharedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				fos.close();
			}
		} catch (final IOException e) {
			// A failed write is only logged; the intent below is still built and points at the
			// file.
			Log.e(TAG, "Unable to write to the file '" + sharedFile.getName() + "'", e);
		}
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

		intent.setType("image/*");
		// The authority is the package name, so a FileProvider must be declared with that
		// authority and must cover the cache directory, or getUriForFile throws.
		intent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName(), sharedFile));

		// Grant read access to the shared file URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// A null or whitespace-only message is left out, so only the image is shared.
		if (sharingMessage != null && sharingMessage.trim().length() > 0) {
			intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
		}

		return Intent.createChooser(intent, sharingTitle);
	}
}
