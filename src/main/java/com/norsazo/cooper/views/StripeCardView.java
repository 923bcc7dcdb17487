package com.norsazo.cooper.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.norsazo.colour.Colour;
import com.norsazo.cooper.R;
import com.norsazo.cooper.base.DataLocalization;

import java.util.ArrayList;
import java.util.List;

/**
 * A stripe card: its colours as chips of equal height, stacked from top to bottom, each with its
 * name when asked.
 */
public class StripeCardView extends View {

    private final List<Colour> colours = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final Paint chipPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textPadding;
    private boolean addColourNames;

    public StripeCardView(Context context) {
        super(context);
        textPaint.setTextSize(getResources().getDimension(R.dimen.small_chip_text_size));
        textPadding = getResources().getDimensionPixelSize(R.dimen.small_chip_padding);
    }

    public void setColours(DataLocalization dataLocalization, List<Colour> colours) {
        // Copies the caller's list so later changes to it don't reach drawing. The names list is
        // rebuilt in step, so names.get(i) matches colours.get(i).
        this.colours.clear();
        this.colours.addAll(colours);
        names.clear();
        for (Colour colour : colours) {
            names.add(dataLocalization.getLocalizedColourName(colour));
        }
        invalidate();
    }

    public void setAddColourNames(boolean addColourNames) {
        this.addColourNames = addColourNames;
        invalidate();
    }

    /** -1 when the card doesn't hold the colour. */
    public int getIndexOfColour(Colour colour) {
        return colours.indexOf(colour);
    }

    public boolean contains(Colour colour) {
        return colours.contains(colour);
    }

    /** The chip's bounds in this view; chip i covers the i-th equal share of the height. */
    public Rect getRectOfChipAtIndex(int index) {
        // Using 1 for an empty card avoids dividing by zero.
        int count = Math.max(colours.size(), 1);
        // Multiplying before dividing spreads the remainder, so chips meet with no gaps. For
        // example, height 100 with 3 colours gives 0–33, 33–66 and 66–100.
        return new Rect(0, getHeight() * index / count, getWidth(), getHeight() * (index + 1) / count);
    }

    /** The colour of the chip at the point, taking the nearest chip for a point above or below. */
    public Colour getColourOfChipAt(float x, float y) {
        // This check also keeps the division below from dividing by a zero height.
        if (colours.isEmpty() || getHeight() == 0) {
            return Colour.NONE;
        }
        // For example, height 300 with 3 colours and y 150 gives index 1. A y just above the top
        // truncates toward zero.
        int index = (int) (y * colours.size() / getHeight());
        // Clamping maps points above the view to the first chip and points below it to the last.
        return colours.get(Math.max(0, Math.min(index, colours.size() - 1)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < colours.size(); i++) {
            Colour colour = colours.get(i);
            int[] rgb = {colour.getRed(), colour.getGreen(), colour.getBlue()};
            Rect chip = getRectOfChipAtIndex(i);
            chipPaint.setARGB(255, rgb[0], rgb[1], rgb[2]);
            canvas.drawRect(chip, chipPaint);
            if (addColourNames) {
                textPaint.setColor(PaintColourView.complementaryTextColour(rgb));
                // The text baseline sits textPadding above the chip's bottom edge and textPadding
                // in from its left.
                canvas.drawText(names.get(i), chip.left + textPadding, chip.bottom - textPadding, textPaint);
            }
        }
    }
}
