package com.norsazo.cooper.visualizer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the visualizer is launched with: the colours to offer in its colour chooser.
 */
public class LaunchInfo implements Serializable {

    private final ArrayList<Integer> colourIds;

    private LaunchInfo(List<Integer> colourIds) {
        // Copies the list so the caller's later changes don't reach it. An ArrayList keeps the
        // object Serializable.
        this.colourIds = new ArrayList<>(colourIds);
    }

    public static LaunchInfo newChooserInstance(List<Integer> colourIds) {
        return new LaunchInfo(colourIds);
    }

    public List<Integer> getColourIds() {
        // Returns the held list itself, not a copy.
        return colourIds;
    }
}
