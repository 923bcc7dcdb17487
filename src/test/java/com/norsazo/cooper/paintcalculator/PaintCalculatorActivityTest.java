/*
 * Drives the paint calculator screen under Robolectric. The first test opens the activity and adds
 * a surface through the list's measuring dialog, then re-measures it and deletes it. After each
 * step it checks the row count and the total area and quantity texts. The second test shows the
 * measuring dialog on its own in imperial units, then checks the feet and inches pickers and the
 * metres written back. The measure helper clicks a row, sets the dialog's pickers and confirms,
 * idling the main looper after the click and again after confirming, so each assertion sees the
 * updated screen.
 */
package com.norsazo.cooper.paintcalculator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.norsazo.cooper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calculator screen: surfaces added, re-measured and removed, with the totals in metres. */
@RunWith(RobolectricTestRunner.class)
public class PaintCalculatorActivityTest {

    /**
     * Set by each test before any helper runs; list() and text() both read from it.
     */
    private PaintCalculatorActivity activity;

    private ListView list() {
        // The surface list lives in the ListFragment with id paint_calculator_list; the cast fails
        // if that id holds another fragment type.
        return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.paint_calculator_list)).getListView();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the row, sets the dialog's pickers (indexes: metres, tens of cm) and confirms. */
    private void measure(int row, int... pickerIndexes) {
        ListView list = list();
        // Robolectric does not lay out the list by itself, so the rows are populated here to make
        // getChildAt(row) return a view.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(row), row, row);
        // The click shows the dialog fragment through a posted transaction, so the looper is idled
        // before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // reduce((a, b) -> b) keeps the last MeasureSurfaceDialogFragment in the manager's list,
        // so an older one still attached is not used; get() throws when none is shown.
        MeasureSurfaceDialogFragment dialogFragment = (MeasureSurfaceDialogFragment) activity.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof MeasureSurfaceDialogFragment).reduce((a, b) -> b).get();
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        // The picker order matches pickerIndexes: width metres, width tens of cm, height metres,
        // height tens of cm; passing fewer than four indexes throws.
        int[] pickers = {R.id.width_majorunit_value, R.id.width_minorunit_value, R.id.height_majorunit_value, R.id.height_minorunit_value};
        for (int i = 0; i < pickers.length; i++) {
            // A negative index leaves that picker at the value the dialog opened with, which is
            // how a re-measure keeps the width unchanged.
            if (pickerIndexes[i] >= 0) {
                ((NumberPicker) dialog.findViewById(pickers[i])).setValue(pickerIndexes[i]);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed measurement reach the list and the total texts before anything
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsRemeasuresAndRemovesSurfacesWithTheTotals() {
        // setup() takes the activity through create, start and resume, so its fragment and views
        // exist.
        activity = Robolectric.buildActivity(PaintCalculatorActivity.class,
                PaintCalculatorActivity.createIntent(RuntimeEnvironment.getApplication(), "P100", -1)).setup().get();
        assertEquals("Total area: 0.0 m²", text(R.id.paint_calculator_total_area));

        measure(0, 2, 5, 2, 0); // the "add" row: 2 m 50 cm by 2 m
        // Two rows: the new surface plus the add row.
        assertEquals(2, list().getCount());
        // 2.5 m × 2 m = 5 m², and 5 / 12 = 0.417 L, shown to one decimal as 0.4.
        assertEquals("Total area: 5.0 m²", text(R.id.paint_calculator_total_area));
        assertEquals("Estimated quantity: 0.4L", text(R.id.paint_calculator_quantity)); // 12 m² a litre

        measure(0, -1, -1, 4, 8); // the surface, now 2.5 m by 4.8 m
        assertEquals(2, list().getCount());
        // Only the height changed: 2.5 × 4.8 = 12 m², which at 12 m² a litre is exactly 1.0 L.
        assertEquals("Total area: 12.0 m²", text(R.id.paint_calculator_total_area));
        assertEquals("Estimated quantity: 1.0L", text(R.id.paint_calculator_quantity));

        // Rows are populated again before reaching into row 0 for its action button.
        shadowOf(list()).populateItems();
        list().getChildAt(0).findViewById(R.id.action_button).performClick();
        // Deleting asks for confirmation in an AlertDialog, answered here with its positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the add row remains, and with no surfaces the total goes back to zero.
        assertEquals(1, list().getCount());
        assertEquals("Total area: 0.0 m²", text(R.id.paint_calculator_total_area));
    }

    @Test
    public void imperialPickersShowFeetAndInchesAndGiveBackMetres() {
        // Started with no intent, only as a host for the dialog.
        activity = Robolectric.buildActivity(PaintCalculatorActivity.class).setup().get();
        PaintCalculator.Surface wall = new PaintCalculator.Surface(4, 3);
        MeasureSurfaceDialogFragment dialogFragment = new MeasureSurfaceDialogFragment();
        // The dialog is handed the wall object itself, and the checks after confirming read the
        // converted values back from that same object.
        dialogFragment.setSurface(wall);
        dialogFragment.setUnitType(PaintCalculator.UnitType.IMPERIAL);
        dialogFragment.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();

        // 4 m is 13 ft 1 in, 3 m is 9 ft 10 in; 50 m is the longest length offered
        assertEquals(13, ((NumberPicker) dialog.findViewById(R.id.width_majorunit_value)).getValue());
        // 4 m / 0.3048 = 13.12 ft, and its 0.12 ft is 1.48 in, shown as 1; 3 m gives 9.84 ft, and
        // 0.84 ft is 10.1 in, shown as 10.
        assertEquals(1, ((NumberPicker) dialog.findViewById(R.id.width_minorunit_value)).getValue());
        assertEquals(10, ((NumberPicker) dialog.findViewById(R.id.height_minorunit_value)).getValue());
        // 50 m / 0.3048 = 164.04 ft, so the feet picker stops at 164 whole feet.
        assertEquals(164, ((NumberPicker) dialog.findViewById(R.id.height_majorunit_value)).getMaxValue());
        assertEquals("ft", ((TextView) dialog.findViewById(R.id.width_majorunit_label)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 13 ft 1 in is 157 in × 0.0254 = 3.9878 m, and 9 ft 10 in is 118 in, giving 2.9972 m; the
        // round trip through whole inches drops the fraction.
        assertEquals(3.9878, wall.width, 1e-4);
        assertEquals(2.9972, wall.height, 1e-4);
    }
}
