/*
 * Crops and scales a product bitmap for Picasso into a rounded-corner tile of the target size,
 * optionally faded. The constructor fixes the dp size, the inset and the display metrics. key()
 * folds all of these into the cache key and transform() draws with the same values.
 */
package com.norsazo.cooper.infrastructure;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.norsazo.cooper.R;
import com.squareup.picasso.Transformation;

public class ProductImageTransform implements Transformation {
    private final int targetWidth;
    private final int targetHeight;
    private final boolean dimImage;
    private final int imageInset;
    private final DisplayMetrics metrics;

    public ProductImageTransform(int targetWidth, int targetHeight, boolean dimImage, Resources resources) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.dimImage = dimImage;
        this.imageInset = resources.getDimensionPixelOffset(R.dimen.productImageInset);
        this.metrics = resources.getDisplayMetrics();
    }

    @Override public String key() {
        // The cache key covers density, size, inset and dimImage, so dimmed and undimmed
        // results have distinct keys.
        return "product-" + metrics.density + "-" + targetWidth + "x" + targetHeight + "i" + imageInset
                + (dimImage ? "-dim" : "");
    }

    @Override public Bitmap transform(Bitmap source) {
        // The target size is in dp and is converted to pixels, but is never larger than the
        // source. For example, targetWidth 100 at density 2.0 asks for 200 px, and a 150 px wide
        // source gives width 150.
        int width = Math.min(Math.round(targetWidth * metrics.density), source.getWidth());
        int height = Math.min(Math.round(targetHeight * metrics.density), source.getHeight());

        RectF targetRect = new RectF(0, 0, width, height);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setDensity(metrics.densityDpi);

        Canvas canvas = new Canvas(output);
        // A 150 by 120 tile gets a corner radius of 15 px.
        float roundRadius = Math.max(width, height) / 10.0f;  // set rounded-ness of the corners

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFF0000);
        canvas.drawRoundRect(targetRect, roundRadius, roundRadius, paint);

        // This SRC_IN paint composites the layer on restore(), so what is drawn inside the layer
        // is kept only where the rounded rect above was painted.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.saveLayer(targetRect, paint, Canvas.ALL_SAVE_FLAG);
        // The image only shows inside the rounded rect with no negative space.
        Paint alphaPaint = new Paint();
        alphaPaint.setAntiAlias(true);
        alphaPaint.setColor(Color.WHITE);

        canvas.drawRoundRect(targetRect, roundRadius, roundRadius, alphaPaint);

        // Downsize the original source to the target size.
        RectF srcRect = new RectF(0, 0, source.getWidth(), source.getHeight());
        RectF dstRect = new RectF(imageInset, imageInset, width - imageInset, height  - imageInset);

        Matrix mat = new Matrix();
        mat.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);

        Paint srcPaint = new Paint();
        // Dimming draws the image at alpha 64 of 255, about a quarter opacity, over the white
        // rounded rect, so it looks washed out toward white.
        srcPaint.setAlpha(dimImage ? 64 : 255 );
        canvas.drawBitmap(source, mat, srcPaint);
        canvas.restore();

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }
}
