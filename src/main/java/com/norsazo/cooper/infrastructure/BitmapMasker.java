/*
 * Masks a loaded image for Picasso. It draws the style's shape in opaque white on a transparent
 * bitmap the same size as the image, then paints the image only where that shape is.
 */
package com.norsazo.cooper.infrastructure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;

import com.norsazo.cooper.InterfaceStyle;
import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that cuts an image to the interface style's shape, so palette and
 * collection images match the colour chips.
 */
public class BitmapMasker implements Transformation {

    private final InterfaceStyle style;

    public BitmapMasker(Context context) {
        this.style = InterfaceStyle.from(context);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A new ARGB_8888 bitmap starts fully transparent, so everything outside the shape stays
        // see-through.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        ShapeDrawable mask = style.getShapeDrawableForBounds(new Rect(0, 0, source.getWidth(), source.getHeight()));
        // The mask is made opaque so that the shape's area has full alpha for the SRC_IN step.
        mask.getPaint().setColor(0xFFFFFFFF);
        mask.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps source pixels only where the destination, the mask, has alpha, which cuts
        // the image to the shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        // Picasso expects a transformation that returns a new bitmap to recycle its input.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso puts this key into its cache key. The key is the same for every style.
        return "BitmapMasker";
    }
}
