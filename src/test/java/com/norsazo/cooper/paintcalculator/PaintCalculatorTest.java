/*
 * Unit tests for PaintCalculator on its own. They cover the total area and paint quantity at a
 * coverage rate, the imperial area and quantity, and the numbers given to surfaces as they are
 * added, removed and cleared. Each test calls clearSurfaces before adding, so the expected totals
 * depend only on the surfaces added in that test.
 */
package com.norsazo.cooper.paintcalculator;

import static org.junit.Assert.assertEquals;

import com.norsazo.cooper.paintcalculator.PaintCalculator.Surface;
import com.norsazo.cooper.paintcalculator.PaintCalculator.UnitType;

import org.junit.Test;

public class PaintCalculatorTest {

    @Test
    public void totalsTheAreaAndThePaintNeededAtTheCoverageRate() {
        // As used here, the arguments are the unit type, the square metres covered per litre, and
        // a factor applied to the metric quantity in getPaintQuantity (1 for metric).
        PaintCalculator calculator = new PaintCalculator(UnitType.METRIC, 12, 1);
        int[] changes = {0};
        // Counts every change notification; the one-element array lets the lambda change the
        // count.
        calculator.setListener(() -> changes[0]++);
        calculator.clearSurfaces();
        Surface wall = new Surface(4, 3);
        calculator.addSurface(wall);
        calculator.addSurface(new Surface(2, 2.5));

        // 4 × 3 + 2 × 2.5 = 12 + 5 = 17 m², and 17 / 12 ≈ 1.417 L.
        assertEquals(17, calculator.getTotalArea(), 1e-9);
        assertEquals(17 / 12.0, calculator.getMetricPaintQuantity(), 1e-9);
        assertEquals(17 / 12.0, calculator.getPaintQuantity(), 1e-9);
        // Four notifications are expected across the clearSurfaces call and the two addSurface
        // calls.
        assertEquals(4, changes[0]);
        // Numbers start at 1 after clearing, so the second surface added is number 2.
        assertEquals(2, calculator.getSurfaces().get(1).getIndex());
    }

    @Test
    public void imperialUnitsConvertTheAreaButNotTheMetricQuantity() {
        PaintCalculator calculator = new PaintCalculator(UnitType.IMPERIAL, 10, 0.264172);
        calculator.clearSurfaces();
        Surface wall = new Surface(4, 3);
        calculator.addSurface(wall);

        // The 12 m² wall in square feet is 129.1669, both for the one surface and for the total.
        assertEquals(129.1669, calculator.getAreaOfSurface(wall), 1e-4);
        assertEquals(129.1669, calculator.getTotalArea(), 1e-4);
        // The metric quantity still comes from square metres: 12 / 10 = 1.2 L.
        assertEquals(1.2, calculator.getMetricPaintQuantity(), 1e-9);
        // getPaintQuantity multiplies the metric quantity by the factor given to the constructor.
        assertEquals(1.2 * 0.264172, calculator.getPaintQuantity(), 1e-9);
    }

    @Test
    public void removingASurfaceKeepsTheOthersNumbersAndClearingStartsAgainAtOne() {
        PaintCalculator calculator = new PaintCalculator(UnitType.METRIC, 12, 1);
        calculator.clearSurfaces();
        Surface first = new Surface(1, 1);
        calculator.addSurface(first);
        calculator.addSurface(new Surface(1, 1));
        calculator.removeSurface(first);
        Surface third = new Surface(1, 1);
        calculator.addSurface(third);
        // Numbers are not reused: after surfaces 1 and 2, removing number 1 still gives the next
        // surface number 3.
        assertEquals(3, third.getIndex());

        calculator.clearSurfaces();
        Surface again = new Surface(1, 1);
        calculator.addSurface(again);
        assertEquals(1, again.getIndex());
        // A total of 1 m² shows that clearing dropped the earlier surfaces.
        assertEquals(1, calculator.getTotalArea(), 0);
    }
}
