package com.norsazo.cooper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * The shape of colour chips and styled buttons, and the spacing between chips, as the resources
 * set them.
 */
public class InterfaceStyle {

    private final int cornerRadius;
    private final int chipSpacing;

    private InterfaceStyle(Resources resources) {
        // Pixel sizes are read once, from the resources at the time of creation.
        this.cornerRadius = resources.getDimensionPixelSize(R.dimen.chip_corner_radius);
        this.chipSpacing = resources.getDimensionPixelSize(R.dimen.colour_scheme_chip_spacing);
    }

    public static InterfaceStyle from(Context context) {
        return new InterfaceStyle(context.getResources());
    }

    /**
     * A rounded rectangle filling the bounds; the corners never exceed half the shorter side.
     */
    public ShapeDrawable getShapeDrawableForBounds(Rect bounds) {
        // For example, with a corner radius of 16 px and bounds of 40 by 20, min(16, 20 / 2f)
        // gives 10, so each short side becomes a full half-round. Dividing by 2f avoids integer
        // rounding.
        float radius = Math.min(cornerRadius, Math.min(bounds.width(), bounds.height()) / 2f);
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners;
        // filling all of them with one value gives circular corners.
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.setBounds(bounds);
        return drawable;
    }

    public int getColourSchemeChipSpacing() {
        return chipSpacing;
    }
}
