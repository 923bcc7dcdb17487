package com.norsazo.cooper.infrastructure;

import android.content.res.Resources;
import android.content.res.TypedArray;

import com.norsazo.cooper.R;

/**
 * Hands out the configured action button colours (R.array.actionButtonColours) in order, one per
 * call; once they run out, or when none are configured, each button keeps its own colour.
 */
public class ButtonColourIterator {

    private final Resources resources;
    private final int[] colours;
    /**
     * next is never reset; a new iterator starts again at the first colour.
     */
    private int next;

    public ButtonColourIterator(Resources resources) {
        this.resources = resources;
        TypedArray array = resources.obtainTypedArray(R.array.actionButtonColours);
        colours = new int[array.length()];
        for (int i = 0; i < colours.length; i++) {
            // An entry that is not a colour reads as 0, which is transparent.
            colours[i] = array.getColor(i, 0);
        }
        array.recycle();
    }

    public int nextColourWithFallback(int fallbackColourRes) {
        if (next < colours.length) {
            return colours[next++];
        }
        // Once the configured colours are used up, each call reads the caller's own colour
        // resource.
        return resources.getColor(fallbackColourRes);
    }
}
