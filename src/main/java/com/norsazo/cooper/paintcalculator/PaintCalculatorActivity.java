package com.norsazo.cooper.paintcalculator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseActivity;

import java.util.Locale;

import javax.inject.Inject;

/**
 * The paint calculator: the list of measured surfaces (add, re-measure, remove) with the total
 * area and the estimated quantity of paint, in the configured units. The calculator itself is the
 * app's one PaintCalculator, which the save confirmation has set to the product and colour.
 */
public class PaintCalculatorActivity extends BaseActivity
        implements MeasureSurfaceDialogFragment.MeasureSurfaceDialogListener, PaintCalculator.PaintCalculatorListener {

    @Inject PaintCalculator paintCalculator;
    @Inject PaintCalculator.UnitType unitType;

    private PaintCalculatorListFragment listFragment;
    private TextView totalAreaView;
    private TextView quantityView;

    /**
     * The product code and colour id are passed as extras under these keys.
     */
    public static Intent createIntent(Context context, String productCode, int colourId) {
        return new Intent(context, PaintCalculatorActivity.class)
                .putExtra("com.norsazo.cooper.PRODUCT_CODE", productCode)
                .putExtra("com.norsazo.cooper.COLOUR_ID", colourId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paint_calculator);
        setTitle(R.string.title_activity_paint_calculator);
        totalAreaView = viewById(R.id.paint_calculator_total_area);
        quantityView = viewById(R.id.paint_calculator_quantity);

        // After re-creation the fragment manager already holds the list fragment. Adding another
        // would stack two lists.
        listFragment = (PaintCalculatorListFragment) getSupportFragmentManager().findFragmentById(R.id.paint_calculator_list);
        if (listFragment == null) {
            listFragment = new PaintCalculatorListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.paint_calculator_list, listFragment).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Notifies at once, which shows the totals.
        paintCalculator.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The calculator is shared beyond this activity, so it must not call a paused screen or
        // keep hold of it.
        paintCalculator.setListener(null);
    }

    @Override
    public void onNewSurfaceMeasured(PaintCalculator.Surface measuredSurface) {
        // The new surface goes through the calculator so that the calculator knows of it.
        paintCalculator.addSurface(measuredSurface);
    }

    @Override
    public void onExistingSurfaceMeasured() {
        // The surface was changed in place, which the calculator is not told of.
        onSurfacesChanged();
    }

    @Override
    public void onSurfacesChanged() {
        // The list is refreshed first, then both totals.
        listFragment.onSurfacesChanged();
        // The area uses the format of the configured units. The quantity has one decimal in the
        // device locale, e.g. 2.345 shows as "2.3" (or "2,3") followed by the volume unit.
        String area = getString(unitType == PaintCalculator.UnitType.METRIC
                ? R.string.paint_calc_metric_area : R.string.paint_calc_imperial_area, paintCalculator.getTotalArea());
        totalAreaView.setText(getString(R.string.paint_calc_total_area, area));
        String quantity = String.format(Locale.getDefault(), "%.1f%s", paintCalculator.getPaintQuantity(),
                getString(R.string.paintCalculatorVolumeQuantityUnits));
        quantityView.setText(getString(R.string.paint_calc_estimated_quantity, quantity));
    }

    @Override
    public boolean isModalWorkflow() {
        // Marks this screen as a modal workflow.
        return true;
    }

    @Override
    public String getAnalyticsName() {
        return "PaintCalculator";
    }
}
