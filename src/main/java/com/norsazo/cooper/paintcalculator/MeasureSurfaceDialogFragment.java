package com.norsazo.cooper.paintcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseDialogFragment;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * A dialog for measuring one surface
 * Includes pickers for width and height, and a button to confirm the measurement
 */
public class MeasureSurfaceDialogFragment extends BaseDialogFragment {

    /**
     * The callback interface for listeners to receive events from the dialog
     */
    public interface MeasureSurfaceDialogListener {
        /**
         * Called when a new surface has been measured
         *
         * @param measuredSurface the new surface measured in the dialog
         */
        void onNewSurfaceMeasured(PaintCalculator.Surface measuredSurface);

        /**
         * Called when an existing surface has been re-measured
         */
        void onExistingSurfaceMeasured();
    }

    // 39.37007874015748
    private static final double INCHES_PER_METRE = 39.37007874015748;
    // 3.2808398950131235
    private static final double FEET_PER_METRE = 3.2808398950131235;

    private static final int INCHES_PER_FOOT = 12;
    private static final int CENTIMETRES_PER_METRE = 100;

    private static final double MAX_LENGTH = 50;

    private boolean newSurface = true;
    /**
     * Default for a new surface: 4 by 3, in metres. All surface lengths are stored in metres
     * whatever the display unit.
     */
    private PaintCalculator.Surface surface = new PaintCalculator.Surface(4, 3);
    private PaintCalculator.UnitType unitType = PaintCalculator.UnitType.METRIC;


    private MeasureSurfaceDialogFragment.MeasureSurfaceDialogListener listener;

    private NumberPicker widthMinorValuePicker;
    private NumberPicker widthMajorValuePicker;
    private NumberPicker heightMinorValuePicker;
    private NumberPicker heightMajorValuePicker;


    /**
     * Set the surface being measured and change.
     *
     * @param surface the surface being measured
     */
    public void setSurface(PaintCalculator.Surface surface) {
        // Only the first call takes effect: later calls keep the surface already set. Once a
        // surface is set, OK re-measures it in place instead of reporting a new one.
        if (this.newSurface) {
            // Pickers read and write this object directly, so the caller's surface is changed in
            // place when OK is pressed.
            this.surface = surface;
            this.newSurface = false;
        }
    }

    /**
     * Set the unit type as Metric or Imperial
     *
     * @param unitType metric or imperial
     */
    public void setUnitType(PaintCalculator.UnitType unitType) {
        this.unitType = unitType;
    }

    /**
     * Must be overridden to ensure calling Activity implements the return callback interface
     *
     * @param activity the Activity that calls the measurement dialog
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement MeasureSurfaceDialogListener, or attaching fails with a
        // ClassCastException naming the activity.
        try {
            // Instantiate the listener so we can send events to the host
            this.listener = (MeasureSurfaceDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement MeasureSurfaceDialogListener");
        }
    }

    /**
     * Must be overridden to create the dialog
     *
     * @param savedInstanceState the bundle of any saved state
     * @return the created dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(getActivity(),
                getString(R.string.paint_calc_measure_title), 0);
        // The view must be built after setUnitType, because labels and picker ranges depend on the
        // unit type at creation time.
        builder.setView(getConfiguredDialogView())
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Both values are converted back to metres before being stored.
                        surface.width = getSelectedValue(true);
                        surface.height = getSelectedValue(false);
                        // A new surface is handed to the listener to be added. An existing one was
                        // already changed in place, so the listener is only told that it changed.
                        if (newSurface) {
                            listener.onNewSurfaceMeasured(surface);
                        }
                        else {
                            listener.onExistingSurfaceMeasured();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MeasureSurfaceDialogFragment.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Get the configured dialog view, setting width and height label units, and min/max values
     * based on the unit type
     *
     * @return the configured view to display in the dialog
     */
    private View getConfiguredDialogView() {
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_measure_surface, null);

        // Populate unit labels
        String majorUnitName = getString(unitType == PaintCalculator.UnitType.METRIC
        ? R.string.paint_calc_metric_first_unit
        : R.string.paint_calc_imperial_first_unit);
        String minorUnitName = getString(unitType == PaintCalculator.UnitType.METRIC
                ? R.string.paint_calc_metric_second_unit
                : R.string.paint_calc_imperial_second_unit);
        ((TextView)view.findViewById(R.id.width_majorunit_label)).setText(majorUnitName);
        ((TextView)view.findViewById(R.id.width_minorunit_label)).setText(minorUnitName);
        ((TextView)view.findViewById(R.id.height_majorunit_label)).setText(majorUnitName);
        ((TextView)view.findViewById(R.id.height_minorunit_label)).setText(minorUnitName);

        // Get displayed values for major and minor pickers
        String[] majorValuesToDisplay = getDisplayedValues(true);
        String[] minorValuesToDisplay = getDisplayedValues(false);

        widthMajorValuePicker = (NumberPicker)view.findViewById(R.id.width_majorunit_value);
        widthMinorValuePicker = (NumberPicker)view.findViewById(R.id.width_minorunit_value);
        heightMajorValuePicker = (NumberPicker)view.findViewById(R.id.height_majorunit_value);
        heightMinorValuePicker = (NumberPicker)view.findViewById(R.id.height_minorunit_value);

        widthMajorValuePicker.setMinValue(0);
        widthMajorValuePicker.setMaxValue(majorValuesToDisplay.length - 1);
        widthMajorValuePicker.setDisplayedValues(majorValuesToDisplay);
        // Picker values are indexes into the displayed strings, not lengths. getPickerValue
        // returns -1 when the length has no matching entry.
        widthMajorValuePicker.setValue(getPickerValue(surface.width, true));
        widthMajorValuePicker.setFocusable(true);
        widthMajorValuePicker.setFocusableInTouchMode(true);

        widthMinorValuePicker.setMinValue(0);
        widthMinorValuePicker.setMaxValue(minorValuesToDisplay.length - 1);
        widthMinorValuePicker.setDisplayedValues(minorValuesToDisplay);
        widthMinorValuePicker.setValue(getPickerValue(surface.width, false));
        widthMinorValuePicker.setFocusable(true);
        widthMinorValuePicker.setFocusableInTouchMode(true);

        heightMajorValuePicker.setMinValue(0);
        heightMajorValuePicker.setMaxValue(majorValuesToDisplay.length - 1);
        heightMajorValuePicker.setDisplayedValues(majorValuesToDisplay);
        heightMajorValuePicker.setValue(getPickerValue(surface.height, true));
        heightMajorValuePicker.setFocusable(true);
        heightMajorValuePicker.setFocusableInTouchMode(true);

        heightMinorValuePicker.setMinValue(0);
        heightMinorValuePicker.setMaxValue(minorValuesToDisplay.length - 1);
        heightMinorValuePicker.setDisplayedValues(minorValuesToDisplay);
        heightMinorValuePicker.setValue(getPickerValue(surface.height, false));
        heightMinorValuePicker.setFocusable(true);
        heightMinorValuePicker.setFocusableInTouchMode(true);

        return view;
    }

    /**
     * Get the values shown by the major (metres/feet) or minor (centimetres/inches) pickers
     *
     * @param isMajor true for the major unit picker, false for the minor unit picker
     * @return the values to display
     */
    public String[] getDisplayedValues(boolean isMajor) {
        // Values run from 0 in steps, strictly below maxVal. Metric major is 0..49 m and metric
        // minor is 0,10..90 cm. Imperial major is 0..164 ft, since 50 m is 164.04 ft, and imperial
        // minor is 0..11 in.
        List<String> list = Lists.newArrayList();

        double maxVal = 0;
        int step = 0;
        switch (unitType) {
            case METRIC: {
                maxVal = isMajor ? MAX_LENGTH : CENTIMETRES_PER_METRE;
                step = isMajor ? 1 : 10;
                break;
            }
            case IMPERIAL: {
                maxVal = isMajor ? MAX_LENGTH * FEET_PER_METRE : INCHES_PER_FOOT;
                step = isMajor ? 1 : 1;
                break;
            }
        }

        int i = 0;
        // The comparison is strict, so maxVal itself is never shown: no "50" metres and no "100"
        // cm.
        while (i < maxVal) {
            list.add(i + "");
            i = i + step;
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Get the picker index matching the major or minor part of a length in metres
     *
     * @param value the length in metres
     * @param isMajor true for the major unit picker, false for the minor unit picker
     * @return the index into the displayed values, or -1 if not found
     */
    public int getPickerValue(double value, boolean isMajor) {
        // Metric stays in metres; imperial converts to feet. For example, 3 m becomes 9.8425 ft.
        double valueInCurrentUnitType = value * (unitType == PaintCalculator.UnitType.METRIC ? 1 : FEET_PER_METRE);
        int multiplier = unitType == PaintCalculator.UnitType.METRIC ? CENTIMETRES_PER_METRE : INCHES_PER_FOOT;

        int pickerVal;
        if (isMajor) {
            // The major part is the whole unit count, e.g. 9.8425 ft gives 9, found at index 9.
            pickerVal = (int)Math.floor(valueInCurrentUnitType);
            return Arrays.asList(getDisplayedValues(true)).indexOf(pickerVal + "");
        }

        // Extract the minor portion from the value...
        pickerVal = (int)Math.round((valueInCurrentUnitType - Math.floor(valueInCurrentUnitType)) * multiplier);
        // Metric minor pickers only offer multiples of 10. So 35 cm rounds to 40, and 96 cm would
        // round to 100 but is capped at 90, the last entry.
        if (unitType == PaintCalculator.UnitType.METRIC && pickerVal % 10 != 0) {
            pickerVal = (int)Math.min((Math.round(pickerVal / 10.0) * 10), 90);
        }
        // The index is looked up by string, so any value not in the list gives -1. For example, an
        // imperial fraction that rounds up to 12 in is not found.
        return Arrays.asList(getDisplayedValues(false)).indexOf(pickerVal + "");
    }

    /**
     * Get the currently selected value from the dialog based on the current measurement unit
     *
     * @param isWidth true for the width pickers, false for the height pickers
     * @return the value measured, in metres
     */
    public double getSelectedValue(boolean isWidth) {

        // The lists are rebuilt from the current unit type, which must match the one used when the
        // pickers were set up.
        List<String> majorValuesToDisplay = Arrays.asList(getDisplayedValues(true));
        List<String> minorValuesToDisplay = Arrays.asList(getDisplayedValues(false));
        NumberPicker majorValuePicker = isWidth ? widthMajorValuePicker : heightMajorValuePicker;
        NumberPicker minorValuePicker = isWidth ? widthMinorValuePicker : heightMinorValuePicker;

        double majorPartOfSelectedValue = Double.parseDouble((majorValuesToDisplay.get(majorValuePicker.getValue())));
        double minorPartOfSelectedValue = Double.parseDouble((minorValuesToDisplay.get(minorValuePicker.getValue())));

        double measuredValueMetric = 0;
        switch(unitType) {
            case METRIC: {
                // Example: 4 m and 40 cm give 4 + 40/100 = 4.4 m.
                measuredValueMetric = majorPartOfSelectedValue + minorPartOfSelectedValue / CENTIMETRES_PER_METRE;
                break;
            }
            case IMPERIAL: {
                // Example: 9 ft 10 in gives (9 + 10/12) / 3.2808 ≈ 2.997 m.
                measuredValueMetric = (majorPartOfSelectedValue + minorPartOfSelectedValue / INCHES_PER_FOOT) / FEET_PER_METRE;
                break;
            }
        }

        return measuredValueMetric;
    }

    @Override
    public String getAnalyticsName() {
        return "PaintCalculatorSurfaceMeasurement";
    }
}
