package com.norsazo.cooper.paintcalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norsazo.cooper.R;
import com.norsazo.cooper.base.BaseListFragment;
import com.norsazo.cooper.infrastructure.AlertDialogs;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

/**
 * A Fragment that lists the measured surfaces, with an item to add a new surface
 */

public class PaintCalculatorListFragment extends BaseListFragment  {

    /**
     * Injected paint calculator holding the surfaces, and the unit type used for display
     */
    @Inject PaintCalculator paintCalculator;
    @Inject PaintCalculator.UnitType unitType;

    /**
     * This list object is handed to the adapter. It is refilled in place, never replaced, so the
     * adapter keeps seeing current data.
     */
    private List<PaintCalculator.Surface> surfaces = Lists.newArrayList();

    private SurfaceArrayAdapter listAdapter;


    @Override
    public String getTitle() {
        return getString(R.string.title_activity_paint_calculator);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must fill the list before the adapter is created so the first layout shows the surfaces.
        populateSurfacesArray();
        listAdapter = new SurfaceArrayAdapter(getActivity(), surfaces);
        setListAdapter(listAdapter);
    }

    /**
     * Populate the surfaces array with the surfaces from the paint calculator, followed by the empty
     * surface 'add' array item
     */
    private void populateSurfacesArray() {
        surfaces.clear();
        for (PaintCalculator.Surface surface : paintCalculator.getSurfaces()) {
            surfaces.add(surface);
        }
        // The placeholder always comes last, giving an "add" row even when there are no surfaces.
        surfaces.add(PaintCalculator.Surface.EMPTY);
    }

    /**
     * Handle click to add or edit the selected surface
     * @param l The ListView where the click happened
     * @param v The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        onItemClick(position);
    }

    private void onItemClick(int position) {
        PaintCalculator.Surface surface = listAdapter.getItem(position);

        MeasureSurfaceDialogFragment newFragment = new MeasureSurfaceDialogFragment();
        String title;
        // The sentinel is compared by identity. A real surface is passed to the dialog so it is
        // edited in place; the placeholder leaves the dialog to make a fresh surface.
        if (surface != PaintCalculator.Surface.EMPTY) {
            title = String.format(Locale.US, "Surface %d", surface.getIndex());
            newFragment.setSurface(surface);
        }
        else {
            title = String.format(Locale.US, "Surface #%d", paintCalculator.getSurfaces().size() + 1);
        }
        // Must be called before show, because the dialog builds its pickers from the unit type
        // when it is created.
        newFragment.setUnitType(unitType);
        newFragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Delete the surface from the paint calculator, once the user has confirmed by dialog
     * @param surface the surface selected to be deleted
     */
    private void confirmDeletion(final PaintCalculator.Surface surface) {
        // Dialog name
        String title = getString(R.string.paint_calc_confirm_delete_title);
        // Dialog icon
        int icon = android.R.drawable.ic_dialog_alert;

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = AlertDialogs.newCustomTitleBuilder(getActivity(), title, icon);
        builder.setMessage(getString(R.string.paint_calc_confirm_delete_message, surface.getIndex()))
                // Add action buttons
                .setPositiveButton(
                        R.string.paint_calc_confirm_delete_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Delete them in memory
                                paintCalculator.removeSurface(surface);

                                // dismiss the dialog
                                dialog.dismiss();
                            }
                        }
                )
                .setNegativeButton(
                        R.string.paint_calc_confirm_delete_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel(); // dismiss the dialog and do nothing
                            }
                        }
                );


        // Create and show the dialog.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Callback notification used when the adapter is notified that surfaces have changed
     * whereby we want to re-populate the surfaces array to account for the paint calculator updates
     * and update the array adapter that drives the listview
     */
    public void onSurfacesChanged() {
        // Notifications can arrive before onActivityCreated, for example when setListener is
        // called; until the adapter exists there is nothing to refresh.
        if (listAdapter != null) {
            // The list is refilled in place, then the adapter is told to redraw from it.
            populateSurfacesArray();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A custom array adapter for surface entries, showing a remove button and area for each
     * measured surface, and an add button for the empty surface item
     */
    private class SurfaceArrayAdapter extends ArrayAdapter<PaintCalculator.Surface> {

        public SurfaceArrayAdapter(Context context, List<PaintCalculator.Surface> surfaces) {
            super(context, 0, surfaces);
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows are recycled. Every field and click listener below is set on each call so a
            // reused row never keeps another row's state.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_surface_item, parent, false);
            }
            ImageView actionButton = (ImageView) convertView.findViewById(R.id.action_button);
            TextView surfaceName = (TextView) convertView.findViewById(R.id.surface_name);
            TextView surfaceArea = (TextView)convertView.findViewById(R.id.surface_area);

            final PaintCalculator.Surface surface = getItem(position);

            // Set the icon depending on the surface
            int[] drawableAttrs = new int[]{R.attr.addButtonDrawable, R.attr.removeButtonDrawable};
            // Icons come from theme attributes, so light and dark themes can supply their own. The
            // given drawables are used when the theme does not define them.
            TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(drawableAttrs);
            int addResId = typedArray.getResourceId(0, R.drawable.ic_add_button_light);
            int removeResId = typedArray.getResourceId(1, R.drawable.ic_remove_button_light);
            // The TypedArray must be recycled after its values are read.
            typedArray.recycle();

            if (surface == PaintCalculator.Surface.EMPTY) {
                actionButton.setImageDrawable(getResources().getDrawable(addResId));
                actionButton.setContentDescription(getString(R.string.image_view_add_surface));
                // Tapping the add icon acts like tapping the row itself.
                actionButton.setOnClickListener(view -> onItemClick(position));

                surfaceName.setText(R.string.paint_calc_add_surface);
                surfaceArea.setText(null);
            }
            else {
                actionButton.setImageDrawable(getResources().getDrawable(removeResId));
                actionButton.setContentDescription(getString(R.string.image_view_remove_surface));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletion goes through a confirmation dialog rather than removing the
                        // surface at once.
                        confirmDeletion(surface);
                    }
                });

                surfaceName.setText(getString(R.string.paint_calc_surface_label, surface.getIndex()));
                // The area is shown in the calculator's units: square metres or square feet.
                surfaceArea.setText(getString(unitType == PaintCalculator.UnitType.METRIC
                        ? R.string.paint_calc_metric_area : R.string.paint_calc_imperial_area,
                        paintCalculator.getAreaOfSurface(surface)));
            }

            return convertView;
        }
    }

    @Override
    public String getAnalyticsName() {
        return null;
    }

}
