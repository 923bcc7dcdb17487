package com.norsazo.cooper.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norsazo.cooper.InterfaceStyle;

/**
 * The chips of a colour scheme in a row or a column, kept apart by the interface style's chip
 * spacing.
 */
public class ColourSchemeView extends LinearLayout {

    public ColourSchemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int spacing = InterfaceStyle.from(context).getColourSchemeChipSpacing();
        // A transparent shape whose intrinsic size is the gap. Width serves between chips in a row
        // and height between chips in a column, so both are set.
        ShapeDrawable gap = new ShapeDrawable();
        gap.getPaint().setColor(Color.TRANSPARENT);
        gap.setIntrinsicWidth(spacing);
        gap.setIntrinsicHeight(spacing);
        setDividerDrawable(gap);
        // Gaps go only between chips, not before the first or after the last.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }
}
