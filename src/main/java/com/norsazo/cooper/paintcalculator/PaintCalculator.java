package com.norsazo.cooper.paintcalculator;

import com.norsazo.colour.Colour;
import com.norsazo.product.Product;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A calculator for paint requirements
 * made up of a list of Surfaces
 */

public class PaintCalculator {

    /**
     * Square feet per square metre. A 4 m × 3 m surface is 12 m², about 129.17 sq ft.
     */
    private static final double SQ_FEET_PER_SQ_METRE = 10.7639104;

    public Product product;
    public Colour colour;

    public enum UnitType {
        METRIC, IMPERIAL;
    }

    public static class Surface {
        /**
         * Shared placeholder for the "add surface" row. It is recognised by identity (==), so it
         * must never be added as a real surface.
         */
        public static final Surface EMPTY = new Surface();
        /**
         * Assigned only by addSurface. It is the display number, not the position in the list.
         */
        private int index;
        public double width;
        public double height;

        private Surface() {
            index = 0;
            width = 0;
            height = 0;
        }

        public int getIndex() {
            return index;
        }

        public Surface(double width, double height) {
            this.width = width;
            this.height = height;
        }

    }

    private ArrayList<Surface> surfaces = Lists.newArrayList();

    private double areaConversion;
    private double coverageRate;
    private double volumeQuantityFactor;

    /**
     * Static, so numbering is shared by every PaintCalculator instance in the process, not kept
     * per calculator.
     */
    private static int nextSurfaceIndex = 1;


    /**
     * Resets the surface index to 1
     */
    private static void resetSurfaceIndex() {
        nextSurfaceIndex = 1;
    }

    /**
     * @return The next available surface index (e.g. Surface 1) incremented on each call
     */
    private static int getNextSurfaceIndex() {
        // Post-increment: it returns the current number, then advances it. The first surface after
        // a reset gets 1.
        return nextSurfaceIndex++;
    }


    /**
     * Allow the paint calculator to be listened to and notifications to be received after updates
     */
    public interface PaintCalculatorListener {
        void onSurfacesChanged();
    }

    private PaintCalculatorListener listener = null;


    /**
     * Constructor that writes the conversion rate so it can be applied to all surface areas
     *
     * @param unitType (used to get conversion rate and set on the member variable areaConversion)
     */
    public PaintCalculator(PaintCalculator.UnitType unitType, double coverageRate, double volumeQuantityFactor) {
        // Surfaces are always stored in metres; this factor is applied only when reporting areas.
        this.areaConversion = unitType == UnitType.METRIC ? 1 : SQ_FEET_PER_SQ_METRE;
        this.coverageRate = coverageRate;
        this.volumeQuantityFactor = volumeQuantityFactor;
    }

    /**
     * Sets the listener and notifies based on updates to the paint calculator surfaces,
     * so results views can be updated
     *
     * @param listener to be notified for updates
     */
    public void setListener(PaintCalculatorListener listener) {
        this.listener = listener;
        // Notifies immediately, so a newly set listener can show the current state without waiting
        // for a change.
        notifySurfacesChanged();
    }

    /**
     * If the listener is set, notifies following updates to the paint calculator surfaces,
     * so results views can be updated
     */
    private void notifySurfacesChanged() {
        if (listener != null) {
            listener.onSurfacesChanged();
        }
    }

    /**
     * Clears all surfaces from the array, and resets the surface index to 1
     * as well as notifying following updates to the paint calculator surfaces,
     * so results views can be updated
     */
    public void clearSurfaces() {
        surfaces.clear();
        // After clearing, numbering restarts at 1. Removing a single surface does not renumber the
        // others or reuse its number.
        resetSurfaceIndex();
        notifySurfacesChanged();
    }

    /**
     * Adds a surface to the array, and sets its index before incrementing next
     * as well as notifying following updates to the paint calculator surfaces,
     * so results views can be updated
     */
    public void addSurface(Surface surface) {
        surface.index = getNextSurfaceIndex();
        surfaces.add(surface);
        notifySurfacesChanged();
    }

    /**
     * Removes the given surface from the array, as well as notifying following updates to
     * the paint calculator surfaces, so results views can be updated
     */
    public void removeSurface(Surface surface) {
        // Surface does not override equals, so this removes the same object, not an equal-sized
        // one. An absent surface leaves the list unchanged, but listeners are still notified.
        surfaces.remove(surface);
        notifySurfacesChanged();
    }

    /**
     * @return the list of surfaces - immutable so updates should be via add or remove
     */
    public List<Surface> getSurfaces() {
        // A read-only view of the live list: later adds and removes show through it.
        return Collections.unmodifiableList(surfaces);
    }

    /**
     * Get the area in square metres based on width and height
     * @param surface the surface being measured
     * @return the area
     */
    private double metricAreaOfSurface(Surface surface) {
        return surface.width * surface.height;
    }

    /**
     * Get the area in the unit type of this calculator based on width and height
     * @param surface the surface being measured
     * @return the area
     */
    public double getAreaOfSurface(Surface surface) {
        return metricAreaOfSurface(surface) * areaConversion;
    }


    /**
     * Get the total area of the surfaces added in square metres
     *
     * @return the total amount of surface area
     * @see com.norsazo.cooper.paintcalculator.MeasureSurfaceDialogFragment
     */
    private double metricTotalArea() {
        double total = 0.0;
        for (Surface surface:surfaces) {
            total += metricAreaOfSurface(surface);
        }
        return total;
    }

    /**
     * Get the total area of the surfaces added in either square metres or square feet
     * @return the total amount of surface area
     */
    public double getTotalArea() {
        return metricTotalArea() * areaConversion;
    }


    /**
     * Get the metric paint quantity (before application of volume to unit factor)
     * @see com.norsazo.cooper.paintcalculator.MeasureSurfaceDialogFragment
     *
     * @return the number of paint units required by the sum of surfaces
     */
    public double getMetricPaintQuantity() {
        // The result is in square metres divided by coverageRate. A coverageRate of 0 gives
        // Infinity, or NaN when the area is also 0.
        return metricTotalArea() / coverageRate;
    }

    /**
     * Get the paint quantity by applying the volume quantity factor to the metric quantity
     * @return the number of paint units required by the sum of surfaces
     */
    public double getPaintQuantity() {
        return getMetricPaintQuantity() * volumeQuantityFactor;
    }

}
