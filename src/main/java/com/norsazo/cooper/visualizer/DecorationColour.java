package com.norsazo.cooper.visualizer;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A colour of a visualization: whether it was shown in dark mode and whether it was put on a
 * surface of the picture.
 */
public class DecorationColour {

    public final int colourId;
    public final boolean darkModeEnabled;
    private final boolean usedForDecoration;

    public DecorationColour(int colourId, boolean darkModeEnabled, boolean usedForDecoration) {
        this.colourId = colourId;
        this.darkModeEnabled = darkModeEnabled;
        this.usedForDecoration = usedForDecoration;
    }

    public boolean isUsedForDecoration() {
        return usedForDecoration;
    }

    /**
     * Joins the parallel lists by position; an empty flag list means false for every colour.
     */
    public static List<DecorationColour> listFrom(List<Integer> colourIds, List<Boolean> darkModeStates,
                                                  List<Boolean> usedForDecorationStates) {
        List<DecorationColour> colours = new ArrayList<>();
        for (int index = 0; index < colourIds.size(); index++) {
            // A non-empty flag list must be at least as long as colourIds, or get(index) throws. A
            // null element throws when unboxed.
            colours.add(new DecorationColour(colourIds.get(index),
                    !darkModeStates.isEmpty() && darkModeStates.get(index),
                    !usedForDecorationStates.isEmpty() && usedForDecorationStates.get(index)));
        }
        return colours;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("colourId", colourId)
                .add("darkModeEnabled", darkModeEnabled)
                .add("usedForDecoration", usedForDecoration)
                .toString();
    }
}
